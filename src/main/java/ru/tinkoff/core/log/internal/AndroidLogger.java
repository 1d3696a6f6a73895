/*
 * Writes messages to Android logcat under a numeric level. Long messages are split into fixed-size
 * pieces, and a throwable's stack trace follows as a separate entry with the same level and tag.
 */
package ru.tinkoff.core.log.internal;

import android.text.TextUtils;
import android.util.Log;

public class AndroidLogger implements LoggerDelegate {

    /**
     * Chunk size, in characters, for each logcat call.
     */
    private final static int LOGGER_ENTRY_MAX_LEN = 2 * 1024;
    private static final String NULL = "null";

    private String getTraceString(Throwable tr) {
        // A null throwable gives an empty string, which log() treats as nothing to print.
        if (tr == null) return "";

        return "\n" + Log.getStackTraceString(tr);
    }

    @Override
    public void log(int level, Throwable tr, String tag, String message) {
        if (!TextUtils.isEmpty(message)) {
            // Split long messages into chunks that fit into a single log entry
            int i = 0;
            // Runs length/2048 + 1 times; a 5000-char message gives chunks [0,2048), [2048,4096)
            // and [4096,5000).
            while (i <= message.length() / LOGGER_ENTRY_MAX_LEN) {
                int start = i * LOGGER_ENTRY_MAX_LEN;
                int end = (i + 1) * LOGGER_ENTRY_MAX_LEN;
                end = end > message.length() ? message.length() : end;
                logWithType(level, tag, message.substring(start, end));
                ++i;
            }
        } else {
            // An empty string is logged as is; null becomes the literal text null.
            logWithType(level, tag, message == null ? NULL : message);
        }

        String trace = getTraceString(tr);
        if (!TextUtils.isEmpty(trace)) {
            logWithType(level, tag, trace);
        }
    }

    private void logWithType(int type, String tag, String msg) {
        // Maps 1 to verbose, 2 to debug, 3 to info and 4 to error.
        switch (type) {
            case 1:
                Log.v(tag, msg);
                break;
            case 2:
                Log.d(tag, msg);
                break;
            case 3:
                Log.i(tag, msg);
                break;
            case 4:
                Log.e(tag, msg);
                break;
            // Any other level logs nothing.
            default:

        }
    }


}
