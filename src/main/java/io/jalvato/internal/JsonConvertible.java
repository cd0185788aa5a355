package io.jalvato.internal;

import org.json.JSONObject;

/**
 * Anything that can be written into a request body as a JSON object.
 */
public interface JsonConvertible {
    JSONObject toJson();
}
