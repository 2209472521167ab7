/*
 * Keeps a connectivity receiver registered while the activity is resumed and forwards each
 * connection type to one listener as a numeric key. The last type is cached, so a listener that is
 * set later is told the current state at once.
 */
package com.pellalix.android;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetWorkState {
    private static NetWorkStateReceiver receiver;
    private static NetWorkStateReceiverListener listener;
    private static String lastType;

    static {
        // Runs once, when the class is first used, so nothing is registered until then.
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override
            public void onResume() {
                if (receiver == null)
                    receiver = new NetWorkStateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                ActivityManager.getActivity().registerReceiver(receiver, filter);
            }

            @Override
            public void onPause() {
                ActivityManager.getActivity().unregisterReceiver(receiver);
            }
        });
    }

    public static void onComplete(String type) {
        lastType = type;
        if (listener != null) {
            // Keys: WIFI gives 2, MOBILE gives 1, the empty type (no usable network) gives 0, and
            // any other string gives 3.
            switch (type) {
                case "WIFI":
                    listener.onComplete(2, type);
                    break;
                case "MOBILE":
                    listener.onComplete(1, type);
                    break;
                case "":
                    listener.onComplete(0, type);
                    break;
                default:
                    listener.onComplete(3, type);
                    break;
            }
        }
        Log.i("NetWorkStateReceiver", type);
    }

    public static void setListener(NetWorkStateReceiverListener listener) {
        NetWorkState.listener = listener;
        // Replays the cached type: after WIFI, for example, the new listener gets onComplete(2,
        // "WIFI") right away.
        if (lastType != null)
            onComplete(lastType);
    }
}
