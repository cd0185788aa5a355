/*
 * Static front end used across the SDK. Each method formats its message where it takes arguments,
 * records a LogEntry with a level name in the shared CrashReporter, then prints to
 * android.util.Log under the tag JalvaTo. Verbose output prints only when JalvaTo.isDebugMode is
 * set and debug output only when JalvaTo.isAppDebuggable is set, though both are always recorded.
 * Info, warning and error always print.
 */
package io.jalvato.internal.log;

import android.util.Log;

import io.jalvato.JalvaTo;

import java.util.MissingFormatArgumentException;
import java.util.UnknownFormatFlagsException;

/**
 * Logger works as proxy between user and android's logger.
 * Every message is recorded for crash reporting; wtf also reports the recorded logs to the server.
 *
 *  sample code is here.
 *  Logger.d("TEst {%s}","d");
 */
public class Logger {

    /**
     * One CrashReporter for the whole process. Every level, verbose included, is appended to it,
     * so it grows until a successful report removes entries.
     */
    static CrashReporter crashReporter = new CrashReporter();


    public static void v(String logMessage, Object... objects) {
        try {
            // A message with too few arguments is kept unformatted, so "id %s" with no argument
            // stays "id %s". Any other formatting exception replaces the message with that
            // exception's text.
            logMessage = String.format(logMessage, objects);
        } catch (MissingFormatArgumentException e) {
            //cannot format logmessage.
        } catch (Exception ex) {
            logMessage = ex.getMessage();
        }

        crashReporter.record(new LogEntry("verbose", logMessage));

        if (!JalvaTo.isDebugMode) {
            return;
        }

        Log.v("JalvaTo", logMessage);
    }

    public static void d(String logMessage, Object... objects) {
        try {
            logMessage = String.format(logMessage, objects);
        } catch (Exception e) {
            // keep the unformatted message
        }

        crashReporter.record(new LogEntry("debug", logMessage));

        if (!JalvaTo.isAppDebuggable) {
            return;
        }

        Log.d("JalvaTo", logMessage);
    }

    public static void i(String logMessage, Object... objects) {
        try {
            logMessage = String.format(logMessage, objects);
        } catch (MissingFormatArgumentException e) {
            //cannot format logmessage.
        } catch (UnknownFormatFlagsException e) {
            logMessage = e.getMessage();
        } catch (Exception e) {
            logMessage = e.getMessage();
        }

        crashReporter.record(new LogEntry("info", logMessage));
        Log.i("JalvaTo", logMessage);
    }

    public static void w(String logMessage) {
        crashReporter.record(new LogEntry("warning", logMessage));
        Log.w("JalvaTo", logMessage);
    }

    public static void w(String logMessage, Throwable th) {
        crashReporter.record(new LogEntry("warning", logMessage).setErrorInfo(th));
        Log.w("JalvaTo", "Warning: " + logMessage, th);
    }

    public static void e(String logMessage, Throwable th) {
        crashReporter.record(new LogEntry("error", logMessage).setErrorInfo(th));
        Log.e("JalvaTo", logMessage, th);
    }

    public static void e(String logMessage) {
        crashReporter.record(new LogEntry("error", logMessage));
        Log.e("JalvaTo", logMessage);
    }

    /**
     * Records before reporting, so the critical entry itself is part of the upload; reportToServer
     * returns before the request finishes.
     */
    public static void wtf(String logMessage, Throwable th) {
        crashReporter.record(new LogEntry("critical", logMessage).setErrorInfo(th));
        Log.e("JalvaTo", logMessage, th);
        try {
            crashReporter.reportToServer();
        } catch (Exception e) {
            d("Log event get err during repot TO server");
        }

    }




    public static String getFullLogs() {
        return crashReporter.getFullLogs();
    }
}
