/*
 * Dialog button handler for QrcodeActivity. Whatever button index it receives, it reports the
 * activity's pay order through PayHandlerManager and then finishes the activity.
 */
package com.minevio.pay.activity;

import android.content.DialogInterface;

import com.minevio.pay.handle.PayHandlerManager;

final class QrcodeCancelClickListener implements DialogInterface.OnClickListener {
    private QrcodeActivity activity;

    QrcodeCancelClickListener(QrcodeActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        PayHandlerManager.notifyMessage(0, 1, QrcodeActivity.getPayOrder(activity));
        activity.finish();
    }
}
