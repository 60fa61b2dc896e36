// Stand-in for the outside mobile SDK's Logger (not served by any registry): writes to Android's log.
package oracle.cloud.mobile.logger;

import android.util.Log;

public class Logger {

    public static boolean isLogEnabled() {
        return true;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
