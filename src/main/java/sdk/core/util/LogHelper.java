/*
 * Static info and error logging used by DeviceInfo, EmulatorDetector and NotchScreenHelper;
 * String.valueOf turns a null message into "null".
 */
package sdk.core.util;

import android.util.Log;

/**
 * Writes to android.util.Log at the level each method names.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
