/*
 * Shows toasts and alert dialogs on ActivityManager's current activity, invoking DialogListener
 * callbacks when a button is pressed. The toast variant posts itself to the UI thread. The dialog
 * variants build and show on the calling thread, so they must be called from the UI thread.
 */
package com.pellalix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public final class DialogManager {

    public static void showMessage(final String message) {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityManager.getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Single-button dialog. The listener must be non-null, since it is called without a check when
     * the button is pressed.
     */
    public static void showMessage(String title, String content, String btnText, final DialogListener listener) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onPick();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManager.getActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(btnText, okListener);
        builder.create().show();
    }

    /**
     * Each listener is called unchecked when its button is pressed, so both must be non-null.
     * Dismissing the dialog with back or an outside touch calls neither.
     */
    public static void showConfirm(String title, String content, String posBtnText, final DialogListener posListener, String negBtnText, final DialogListener negListener) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                posListener.onPick();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                negListener.onPick();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManager.getActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(posBtnText, positiveListener);
        builder.setNegativeButton(negBtnText, negativeListener);
        builder.create().show();
    }
}
