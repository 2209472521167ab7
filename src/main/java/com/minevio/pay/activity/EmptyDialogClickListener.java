package com.minevio.pay.activity;

import android.content.DialogInterface;

/**
 * Click handler that performs no action.
 */
final class EmptyDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialoginterface, int i) {
    }
}
