// Stand-in for the pay SDK (billing is not rebuilt here): sizes and builds plain dialogs.
package com.minevio.pay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog helpers used by the pay screens.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    /** Sizes the dialog's window to 80% of the screen width, if the window exists. */
    public static void resize(Activity activity, Dialog dialog) {
        if (activity == null || dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels * 8 / 10;
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds, but does not show, a dialog whose okText button runs okListener and whose
     * cancelText button runs cancelListener.
     */
    public static Dialog showDialog(String title, String message, String cancelText, String okText,
            Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .create();
    }
}
