// Stand-in for the tracking agent's logger: writes to the Android log.
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
