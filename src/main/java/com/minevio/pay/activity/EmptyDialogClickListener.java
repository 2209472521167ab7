/*
 * A dialog click listener whose onClick does nothing, for buttons that need a listener but no
 * action.
 */
package com.minevio.pay.activity;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
    }
}
