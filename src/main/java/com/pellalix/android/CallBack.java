/*
 * Single-method callback delivering a success flag with a result string.
 */
package com.pellalix.android;

public interface CallBack {
    void onCallback(boolean success, String result);
}
