/*
 * Holds one log line's level, message and creation time plus an optional stack trace, and turns
 * them into the JSON object the log report sends.
 */
package io.jalvato.internal.log;

import android.util.Log;

import io.jalvato.internal.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded log line, kept for the log report.
 */
class LogEntry implements JsonConvertible {
    final String level;
    final String message;
    final long timestamp;
    private String errorInfo;

    LogEntry(String level, String message) {
        this.level = level;
        this.message = message;
        // Stamped at construction, so the time is when the entry was made, not when it is
        // serialized.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Keeps the throwable's stack trace with the entry.
     */
    LogEntry setErrorInfo(Throwable th) {
        if (th != null) {
            // A null throwable keeps any earlier trace; returning this lets the call chain onto
            // the constructor.
            this.errorInfo = Log.getStackTraceString(th);
        }
        return this;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("level", level);
            json.put("message", message);
            json.put("timestamp", timestamp);
            // putOpt skips a null value, so entries without a throwable have no errorInfo key.
            json.putOpt("errorInfo", errorInfo);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
