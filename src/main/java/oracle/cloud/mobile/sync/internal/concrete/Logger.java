package oracle.cloud.mobile.sync.internal.concrete;

import android.util.Log;

/**
 * This class provides some utilities for log.
 *
 */
public class Logger {

    private static String mAppLogTag = "SyncClient";

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;

    /**
     * Always true, so every level is logged; the level constants are only passed in here.
     */
    public static boolean isLoaggable(int level) {
        return true;
    }

    /**
     * Logs a debug level log.
     *
     * @param message The message to be logged
     */
    public static void debug(String TAG, String message) {
        if (isLoaggable(Logger.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    /**
     * Logs a info level log.
     *
     * @param message The message to be logged
     */
    public static void info(String TAG, String message) {
        if (isLoaggable(Logger.INFO)) {
            Log.i(TAG, message);
        }
    }

    /**
     * Logs a error level log.
     *
     * @param error The error message to be logged
     */
    public static void error(String TAG, String error) {
        if (isLoaggable(Logger.ERROR)) {
            Log.e(TAG, error);
        }
    }

    /**
     * Logs a error level log.
     *
     * @param error     The error message to be logged
     * @param throwable The exception thrown
     */
    public static void error(String TAG, String error,
                             Throwable throwable) {
        // Unlike the other levels, this and warn log without consulting isLoaggable.
        Log.e(TAG, error, throwable);
    }

    /**
     * Logs a warn level log.
     *
     * @param message The message to be logged
     */
    public static void warn(String TAG, String message) {
        Log.w(TAG, message);
    }


    /**
     * Formats the log message to a pre-defined format
     *
     * @return the formatted message
     */
    private static String formatMessage(String TAG, String message) {
        if(TAG.length() > 20){
            TAG = TAG.substring(0, 20);
        }
        return "[" + TAG + "]" + message;
    }

}
