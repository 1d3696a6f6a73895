/*
 * Static helpers that write messages and exceptions to the Android log under the tag from
 * LogConfig. The exception helpers all go through logError, which logs the message joined with the
 * exception text, prints the stack trace, and then logs again with the throwable attached.
 * logDebug always logs, while the other two debug helpers first check a resource flag or
 * LogConfig.
 */
package ru.calbeto.utils.logging;

import android.content.Context;
import android.util.Log;

import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.LogConfig;

public class LogHelper {

    public static void logErrorMessage(String message) {
        // A null or empty message is dropped without logging anything.
        if (message != null && message.length() != 0)
       			Log.e(LogConfig.TAG, message);
    }
    
    public static void logError(String message, Throwable t) {
			logErrorMessage(message + "\n" + t.getMessage());
			t.printStackTrace();
        Log.e(LogConfig.TAG, message, t);
      }
    
    public static void logInfo(String message) {
    	Log.i(LogConfig.TAG, message);
    }

    public static void logThrowable(Throwable message) {
			// With an empty message the combined text is "\n" plus the exception text, so it is
			// never empty and always reaches the log.
			logError("", message);
    }

    public static void logException(Exception message) {
			logError("", message);
    }
    
    public static void logDebugIfEnabled(Context ctx, String string) {
    	if (ctx.getResources().getBoolean(R.bool.isd))
    		logDebug(string);
    }

    public static void logDebugIfAllowed(String message) {
    	if (!LogConfig.isLogEnabled())
    		return;
    	Log.d(LogConfig.TAG, message);
    }
    
    public static void logDebug(String message) {
        Log.d(LogConfig.TAG, message);
    }
    

}
