/*
 * Shows a full-screen web page whose address, title and orientation come from static fields that
 * are set before the activity starts. onCreate prepares the window and inflates the layout by
 * name. bindViews then finds the views, wires the close button, runs configureWebView and loads
 * startUrl. Navigation stays inside the view, while two app-link schemes and downloads go to
 * outside activities. The back key walks the page history before closing. onDestroy tears the view
 * down and resets the statics.
 */
package com.pellalix.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class YYWebActivity extends Activity {

    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Only a value equal to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT locks the orientation in
     * onCreate. Any other value, including the default 0, leaves it to the system.
     */
    public static int screenOrientation=0; //1: 竖屏
    /**
     * Loaded as is by bindViews and reset to null by onDestroy, so it must be set before each
     * launch.
     */
    public static String startUrl=null;
    /**
     * A null or empty title hides the title view instead of showing blank text.
     */
    public static String pageTitle=null;
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setBuiltInZoomControls(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Pages are always fetched from the network and never served from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress bar may be absent from the layout. At 100 it is hidden. Below 100
                // it is shown and set, so 40 draws a bar at 40.
                if (progressBar!=null){
                    if (newProgress == 100){
                        progressBar.setVisibility(View.GONE);
                    }else{
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
                // A page whose certificate failed validation is not loaded.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // These two schemes are handed to any installed activity that handles them. If
                // none does, the link is dropped silently, the URL is still reported as handled,
                // and the page stays put.
                if (url.startsWith("we"+"ix"+"in://") || url.startsWith("ali"+"pays://")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                    return true;
                } else {
                    // Every other URL is loaded by this view, with the current page sent as
                    // Referer. Returning true stops the WebView from loading it a second time.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    if (view.getUrl() != null) {
                        extraHeaders.put("Referer", view.getUrl());
                    }
                    view.loadUrl(url, extraHeaders);
                }
                return true;
            }
        });

        // 设置下载监听器
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //跳转系统浏览器去处理下载
                if (null != url && url.startsWith("http")) {
                    // Only URLs starting with http reach here. If no activity can open the URL,
                    // the download is ignored.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
    }

    private void bindViews() {
        // Views are looked up by resource name at runtime, so a name missing from the layout
        // yields null. The title and progress views are null-checked later, but the WebView and
        // close button are used directly.
        webView = findViewById(getResources().getIdentifier("main_webview", "id", getPackageName()));
        titleView = findViewById(getResources().getIdentifier("tileText", "id", getPackageName()));
        progressBar = findViewById(getResources().getIdentifier("progressBarl", "id", getPackageName()));
        if (titleView!=null && pageTitle!=null && pageTitle.length()>0){
            titleView.setText(pageTitle);
        }else if (titleView!=null){
            titleView.setVisibility(View.GONE);
        }
        View closeView =findViewById(getResources().getIdentifier("bar_close", "id", getPackageName()));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Settings and clients are attached before loadUrl, so the first page already uses them.
        configureWebView();

        webView.loadUrl(startUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, and the layout flags let content draw under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On Android P and later, the window also extends into the display cutout on its short
            // edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        int layoutId = getResources().getIdentifier("yy_webview", "layout", getPackageName());
        setContentView(layoutId);
        bindViews();
        if (screenOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    @Override
    public void onDestroy() {
        if (webView != null) {
            // The view is blanked, its history is cleared, and it is removed from its parent
            // before destroy, so the hierarchy no longer holds it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
            parentViewGroup.removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (titleView!=null){
            titleView = null;
        }
        if (progressBar!=null){
            progressBar = null;
        }
        // Reset so that a later launch does not reuse this page's address, title or orientation.
        pageTitle = null;
        startUrl = null;
        screenOrientation = 0;

        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history, and with no history left it closes the activity.
        // Other keys return false and stay unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack() ) {
                webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return false;
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
