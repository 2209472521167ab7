/*
 * Runs on the UI thread after a capture request fails. It closes the owning activity's loading
 * dialog, shows the error text as a toast when one was given, reports a fixed message through
 * PayHandlerManager, and finishes the activity.
 */
package com.minevio.pay.activity;

import com.minevio.pay.handle.PayHandlerManager;

final class CaptureErrorRunnable implements Runnable {
    private CaptureNotifyListener listener;
    private final Object message;

    CaptureErrorRunnable(CaptureNotifyListener listener, Object message) {
        this.listener = listener;
        this.message = message;
    }

    public final void run() {
        listener.activity.loadingDialog.dismiss();
        if (message != null)
            listener.activity.showToastInfo(message.toString());
        PayHandlerManager.notifyMessage(6, 8, "\u652F\u4ED8\u72B6\u6001\uFF1A\u672A\u652F\u4ED8");
        listener.activity.finish();
    }
}
