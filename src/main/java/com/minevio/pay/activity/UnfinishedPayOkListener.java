package com.minevio.pay.activity;

import android.content.DialogInterface;

import com.minevio.pay.handle.PayHandlerManager;

final class UnfinishedPayOkListener implements android.content.DialogInterface.OnClickListener {
    private UnfinishedPayClickListener clickSource;

    UnfinishedPayOkListener(UnfinishedPayClickListener unfinishedpayclicklistener) {
        clickSource = unfinishedpayclicklistener;
    }

    /**
     * Sends the same notification as QrcodeCancelClickListener, using the activity held by the
     * click listener.
     */
    public final void onClick(DialogInterface dialoginterface, int i) {
        PayHandlerManager.notifyMessage(0, 1, QrcodeActivity.getPayOrder(clickSource.activity));
        clickSource.activity.finish();
    }
}
