/*
 * Turns a connectivity broadcast into a type string and hands it to NetWorkState.onComplete.
 */
package com.pellalix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetWorkStateReceiver extends BroadcastReceiver {
    private void dispatch(String type) {
        NetWorkState.onComplete(type);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays empty when there is no active or available network, or when its type is neither
        // mobile nor Wi-Fi; NetWorkState reports that as key 0.
        String netState = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        netState = "MOBILE";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        netState = "WIFI";
                        break;
                }
            }
        }
        dispatch(netState);
    }
}
