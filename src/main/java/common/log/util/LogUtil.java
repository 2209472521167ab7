package common.log.util;

import android.util.Log;

/**
 * Writes to android.util.Log at info level.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
