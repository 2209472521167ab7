/*
 * Static wrappers that log a tag and message at info or error level; String.valueOf turns a null
 * message into "null".
 */
package sdk.base.util;

import android.util.Log;

/**
 * Writes to android.util.Log at the level each method names.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
