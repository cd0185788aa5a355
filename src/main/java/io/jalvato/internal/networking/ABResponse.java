package io.jalvato.internal.networking;

import java.net.HttpURLConnection;

/**
 * An HTTP status and body. ERROR_NO_NETWORK and ERROR_SEND stand for requests that got no answer,
 * and are compared by identity.
 */
public class ABResponse {
    public static final ABResponse ERROR_NO_NETWORK = new ABResponse(-1, null);
    public static final ABResponse ERROR_SEND = new ABResponse(-2, null);

    public final int status;
    public final String body;

    public ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isSuccess() {
        return this != ERROR_NO_NETWORK && this != ERROR_SEND && HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    public boolean isFailed() {
        return !isSuccess();
    }
}
