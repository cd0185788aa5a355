/*
 * Buffers LogEntry records in memory and ships them to the logs endpoint. Logger feeds record on
 * every call and reads getFullLogs. reportToServer snapshots the buffer, posts it with device and
 * app details, and in the success callback removes the snapshot's entries. All access to the list
 * goes through this object's monitor.
 */
package io.jalvato.internal.log;

import android.util.Log;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.Param;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * Keeps the recorded log entries and sends them to the server on request.
 */
class CrashReporter {
    /**
     * Entries accumulate here until a report carrying them has been received by the server.
     */
    private List<LogEntry> logs = new LinkedList<>();

    public synchronized void record(LogEntry logEntry) {
        try {
            logs.add(logEntry);
        } catch (Exception e) {
            Logger.d("err is occur when record log ");
        }
    }

    /**
     * Builds one line per entry in the form "[level] message", for example "[error] Timeout".
     * Verbose entries stay in the buffer for reports but are left out of this text.
     */
    public synchronized String getFullLogs() {
        StringBuilder builder = new StringBuilder();
        for (LogEntry log : logs) {
            if ("verbose".equals(log.level))
                continue;

            builder.append("[" + log.level + "] ").append(log.message).append("\n");
        }
        return builder.toString();
    }


    /**
     * Sends every recorded entry, with device and app info, in one asynchronous POST. Returns
     * before the request completes; once the server has answered with success, the sent entries
     * are removed.
     */
    public void reportToServer() {

        try {
            JSONArray jsonLogs = new JSONArray();
            final List<LogEntry> reported;
            // Copying under the lock lets JSON building and the request proceed without holding
            // it. It also gives removeAll in the callback exactly the list that was sent, so
            // entries recorded while the request runs are not in that list.
            synchronized (this) {
                reported = new ArrayList<>(logs);
            }
            for (LogEntry logEntry : reported) {
                jsonLogs.put(logEntry.toJson());
            }

            DeviceInfo deviceInfo = DeviceInfo.getInstance();

            Param param = new Param()
                    .put("logs", jsonLogs)
                    .put("logTimestamp", System.currentTimeMillis())
                    .put("sdkVersion", "M_A_1.8.1")
                    .put("device", deviceInfo.serialize())
                    .put("app", new Param()
                            .put("version", deviceInfo.appVersion)
                            .put("versionCode", deviceInfo.appVersionCode)
                            .put("packageName", deviceInfo.packageName));

            String url = Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/logs/mobile-app";
            ABRequest request = new ABRequest("POST", url);
            request.body = param.toJson();
            request.callAsync(new ABRequest.Callback() {
                @Override
                public void done(ABRequest req, ABResponse res) {
                    // On a failed response nothing is removed, so the same entries go out again
                    // with the next report, together with any new ones.
                    if (res.isSuccess()) {
                        synchronized (CrashReporter.this) {
                            logs.removeAll(reported);
                        }
                    }
                }
            });
        } catch (Throwable th) {
            // The failure goes straight to android.util.Log and is recorded as a critical entry,
            // rather than passed to Logger.wtf, which would call reportToServer again.
            Log.e("JalvaTo", "Error occurred while sending error logs to server.", th);
            record(new LogEntry("critical", "Error").setErrorInfo(th));
        }
    }
}
