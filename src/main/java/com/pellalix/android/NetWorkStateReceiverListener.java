/*
 * Callback given a numeric connection key and its type string.
 */
package com.pellalix.android;

public interface NetWorkStateReceiverListener {
    void onComplete(int key, String type);
}
