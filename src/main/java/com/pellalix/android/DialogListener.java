/*
 * Callback fired when the user presses a dialog button.
 */
package com.pellalix.android;

public interface DialogListener {
    void onPick();
}
