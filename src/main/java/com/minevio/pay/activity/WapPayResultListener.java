package com.minevio.pay.activity;

import android.content.Intent;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.thread.UINotifyListener;

/**
 * Always finishes with result -1, which is RESULT_OK. The outcome goes in the "resultCode" extra:
 * "NOTPAY" on an error or null order, otherwise the order status.
 */
final class WapPayResultListener extends UINotifyListener {
    private QQWapPayWebView webView;

    WapPayResultListener(QQWapPayWebView qqwappaywebview) {
        webView = qqwappaywebview;
    }

    public final void onError(Object obj) {
        super.onError(obj);
        Intent intent = new Intent();
        intent.putExtra("resultCode", "NOTPAY");
        webView.setResult(-1, intent);
        webView.finish();
    }

    public final void onPostExecute() {
        super.onPostExecute();
    }

    public final void onPreExecute() {
        super.onPreExecute();
    }

    public final void onSucceed(Object obj) {
        OrderBena orderbena = (OrderBena) obj;
        if (orderbena != null) {
            Intent intent = new Intent();
            intent.putExtra("resultCode", orderbena.getStatus());
            webView.setResult(-1, intent);
        } else {
            Intent intent1 = new Intent();
            intent1.putExtra("resultCode", "NOTPAY");
            webView.setResult(-1, intent1);
        }
        webView.finish();
    }
}
