/*
 * Dialog button handler created by UnfinishedPayClickListener. It reaches QrcodeActivity through
 * that listener's activity field, reports the activity's pay order through PayHandlerManager and
 * finishes the activity.
 */
package com.minevio.pay.activity;

import android.content.DialogInterface;

import com.minevio.pay.handle.PayHandlerManager;

final class UnfinishedPayOkListener implements DialogInterface.OnClickListener {
    private UnfinishedPayClickListener clickSource;

    UnfinishedPayOkListener(UnfinishedPayClickListener clickSource) {
        this.clickSource = clickSource;
    }

    public final void onClick(DialogInterface dialog, int which) {
        PayHandlerManager.notifyMessage(0, 1, QrcodeActivity.getPayOrder(clickSource.activity));
        clickSource.activity.finish();
    }
}
