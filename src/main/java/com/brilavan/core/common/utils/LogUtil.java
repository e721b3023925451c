package com.brilavan.core.common.utils;

import android.util.Log;

/**
 * Writes the library's messages to Android's log.
 */
public class LogUtil {

    /**
     * Logs at debug level, passing the tag and message to Log.d as given.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
