package com.minevio.pay.activity;

import android.content.DialogInterface;

import com.minevio.pay.handle.PayHandlerManager;

/**
 * Cancel notifies the handler with the pay order, then closes the QR screen.
 */
final class QrcodeCancelClickListener implements android.content.DialogInterface.OnClickListener {
    private QrcodeActivity activity;

    QrcodeCancelClickListener(QrcodeActivity qrcodeactivity) {
        activity = qrcodeactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        PayHandlerManager.notifyMessage(0, 1, QrcodeActivity.getPayOrder(activity));
        activity.finish();
    }
}
