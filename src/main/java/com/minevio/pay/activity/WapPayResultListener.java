/*
 * Turns the result of a background order query into the result of the QQWapPayWebView activity,
 * then closes it.
 */
package com.minevio.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.thread.UINotifyListener;

/**
 * Always finishes with RESULT_OK. The outcome goes in the "resultCode" extra:
 * "NOTPAY" on an error or null order, otherwise the order status.
 */
final class WapPayResultListener extends UINotifyListener {
    private QQWapPayWebView webView;

    WapPayResultListener(QQWapPayWebView webView) {
        this.webView = webView;
    }

    public final void onError(Object error) {
        super.onError(error);
        Intent intent = new Intent();
        intent.putExtra("resultCode", "NOTPAY");
        webView.setResult(Activity.RESULT_OK, intent);
        webView.finish();
    }

    public final void onPostExecute() {
        super.onPostExecute();
    }

    public final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Unlike onError, this does not call the superclass onSucceed. An order whose status is null
     * still takes the first branch, so the extra is null rather than "NOTPAY".
     */
    public final void onSucceed(Object result) {
        OrderBena order = (OrderBena) result;
        if (order != null) {
            Intent intent = new Intent();
            intent.putExtra("resultCode", order.getStatus());
            webView.setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("resultCode", "NOTPAY");
            webView.setResult(Activity.RESULT_OK, intent);
        }
        webView.finish();
    }
}
