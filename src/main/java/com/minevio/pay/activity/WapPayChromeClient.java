/*
 * A WebChromeClient whose progress callback only defers to the superclass, so it adds no behaviour
 * of its own.
 */
package com.minevio.pay.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WapPayChromeClient extends WebChromeClient {
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
