package com.minevio.pay.activity;

import com.minevio.pay.handle.PayHandlerManager;

/**
 * Runs on the UI thread after a capture error. It hides loading, shows the message if there is
 * one, posts a fixed notification and finishes.
 */
final class CaptureErrorRunnable implements Runnable {
    private CaptureNotifyListener outer;
    private final Object message;

    CaptureErrorRunnable(CaptureNotifyListener notifylistener, Object obj) {
        outer = notifylistener;
        message = obj;
    }

    public final void run() {
        outer.activity.loadingDialog.dismiss();
        if (message != null)
            outer.activity.showToastInfo(message.toString());
        PayHandlerManager.notifyMessage(6, 8, "\u652F\u4ED8\u72B6\u6001\uFF1A\u672A\u652F\u4ED8");
        outer.activity.finish();
    }
}
