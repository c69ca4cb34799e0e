package com.brirodex.mobile.sdk.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under the given tag, prefixing each message with the method label
 * when there is one.
 */
public class Logger {
    // The levels the SDK logs at follow this tag's loggable level (INFO and above by default).
    private static final String TAG = "Brirodex";

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public Logger(Class<?> cls) {
        this(cls.getSimpleName());
    }

    /**
     * Asks about the shared TAG, not this logger's own tag, so one loggable level governs every
     * Logger.
     */
    public static boolean shouldCreateLog(int level) {
        return Log.isLoggable(TAG, level);
    }

    /**
     * Holds nothing static, so there is nothing to release.
     */
    public static void release() {
    }

    private static String message(String method, String msg) {
        // E.g. ("init", "done") gives "init: done"; a null method leaves msg unchanged.
        return method == null ? msg : method + ": " + msg;
    }

    public void d(String method, String msg) {
        Log.d(tag, message(method, msg));
    }

    public void i(String method, String msg) {
        Log.i(tag, message(method, msg));
    }

    public void w(String method, String msg) {
        Log.w(tag, message(method, msg));
    }

    public void e(String method, String msg) {
        Log.e(tag, message(method, msg));
    }

    public void e(String method, String msg, Throwable error) {
        Log.e(tag, message(method, msg), error);
    }

    public void e(String method, Throwable error) {
        // The error's toString becomes the message, and String.valueOf turns a null error into
        // "null".
        Log.e(tag, message(method, String.valueOf(error)), error);
    }
}
