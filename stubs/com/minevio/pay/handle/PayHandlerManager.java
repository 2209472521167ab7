// Stand-in for the pay SDK (billing is not rebuilt here): hands pay outcomes on to the log.
package com.minevio.pay.handle;

import android.util.Log;

/**
 * Passes pay outcomes on. This stand-in only logs them.
 */
public final class PayHandlerManager {
    private PayHandlerManager() {
    }

    /** Logs a pay outcome. */
    public static void notifyMessage(int what, int arg, Object obj) {
        Log.i("PayHandlerManager", "what=" + what + ",arg=" + arg + ",obj=" + obj);
    }
}
