// Stand-in for the pay SDK (billing is not rebuilt here): the wap pay page, querying the result on return or back.
package com.minevio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.service.PayService;

/**
 * Loads the wap pay page from the "url" extra for the order in the "order" extra. Coming back
 * from the wallet app, or pressing back, queries the result; WapPayResultListener then finishes.
 */
public class QQWapPayWebView extends Activity {
    private WebView webView;
    private OrderBena payOrder;
    private boolean querying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payOrder = (OrderBena) getIntent().getSerializableExtra("order");
        if (payOrder == null) {
            payOrder = new OrderBena();
        }
        webView = new WebView(this);
        webView.setWebChromeClient(new WapPayChromeClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        queryResult();
    }

    /** Queries the result instead of leaving at once. */
    @Override
    public void onBackPressed() {
        queryResult();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /** Queries the order once; the listener sets the result and finishes. */
    private void queryResult() {
        if (querying) {
            return;
        }
        querying = true;
        PayService.queryOrder(payOrder, new WapPayResultListener(this));
    }
}
