/*
 * Shows a URL full-screen in a WebView laid over the current activity, with a round close button
 * at the top right, and keeps at most one such page in the static instance. open posts to the UI
 * thread and closes any page already showing. show then builds the layout, sets up the WebView
 * through configureWebView and adds the result as an extra content view. The back key, caught by
 * the listener registered when the class is first initialized, walks the WebView history and
 * closes the page once there is nothing left to go back to. close tears down the WebView, removes
 * the overlay and resets isopen and instance.
 */
package com.pellalix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class GameWebView {
    static {
        // 注册 ActivityListener 监听者
        ActivityManager.registerListener(new DefaultActivityListener() {
            // Returning true consumes the back key so the activity does not also handle it; every
            // other key returns false and passes on.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Before the first open and after close, instance is null, so the key passes
                // through untouched.
                if (instance == null || instance.webView == null)
                    return false;

                // 监听 back 返回键
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back first steps through pages loaded inside the WebView, and only on the
                    // first page does it close the overlay.
                    if (instance.webView.canGoBack()) {
                        instance.webView.goBack();
                    } else {
                        instance.close();
                    }
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Taken from ActivityManager in show; link and download intents start their external
     * activities from it.
     */
    private Activity activity;
    /**
     * Null until show runs and again after close.
     */
    private WebView webView;
    private RelativeLayout layout;
    /**
     * The one open page, or null; open and the back-key listener read it and close clears it.
     */
    private static GameWebView instance;
    /**
     * Set to true in open() just before show runs; reset to false only by close().
     */
    public static Boolean isopen = false;

    // 关闭当前页面
    private void close() {
        // 先停止加载,再释放 WebView 资源
        if (webView != null) {
            // Loading is stopped and child views dropped before destroy, and the field is cleared
            // because a destroyed WebView must not be used again.
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // 再释放界面创建的 WebView 与 Button
        if (layout != null) {
            // layout's parent is the activity content view it was added to in show. Both blocks
            // null their field, so a second close() only resets the state.
            layout.removeAllViews();
            ((ViewGroup) layout.getParent()).removeView(layout);
            layout = null;
        }

        // 最后重置打开状态与实例
        isopen = false;
        // Clearing instance makes the next open build a fresh GameWebView instead of reusing this
        // torn-down one.
        instance = null;
    }

    /**
     * Requires webView to be assigned already; show calls this right after creating it.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        // Turns on JavaScript and DOM storage and allows file access, while keeping zoom controls
        // and scroll bars hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // setMediaPlaybackRequiresUserGesture only exists from API 17, hence the guard; false lets
        // media start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        // LOAD_NO_CACHE fetches every resource from the network rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Calls super only, leaving certificate errors to the platform's default WebViewClient
            // response.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            // Every navigation returns true, so the WebView never follows a link on its own: URLs
            // starting with either of the two app schemes go to an external app through
            // ACTION_VIEW, and all others are loaded here explicitly.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String strTarget = "we" + "ix" + "in://";
                String strTarget2 = "alip" + "ays://";
                final boolean isAliPay = url.startsWith(strTarget2);
                // If no installed app handles the scheme, ActivityNotFoundException is swallowed
                // and the page stays where it is.
                if (url.startsWith(strTarget) || isAliPay) {

                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);

                    } catch (android.content.ActivityNotFoundException ignored) {
                    }

                } else {
                    // The current page is sent as Referer; for example, going from page A to page
                    // B sends A. On a first load getUrl is null and no header is added.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    if (view.getUrl() != null) extraHeaders.put("Referer", view.getUrl());
                    view.loadUrl(url, extraHeaders);
                }

                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only URLs starting with http, which also matches https, are handed to an
                // external viewer; other download schemes are ignored.
                if(url != null && url.startsWith("http")) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException aae) {

                    }
                }
            }
        });

    }

    /**
     * Must run on the UI thread, as open arranges; it builds a white RelativeLayout holding the
     * WebView and, on top of it, the close button with its X label.
     */
    private void show(String url) {

        activity = ActivityManager.getActivity();

        layout = new RelativeLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(0xFFFFFFFF);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // The WebView gets the application context, while the layout, button and label are built
        // on the activity.
        webView = new WebView(activity.getApplicationContext());
        webView.setLayoutParams(params);
        configureWebView();

        layout.addView(webView);
        // The URL is loaded only after configureWebView, so the settings and clients already apply
        // to the first page.
        webView.loadUrl(url);

        // The button draws only a red oval outline; the X comes from the separate TextView placed
        // at the same spot.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(3, Color.parseColor("#FF0000"));
        drawable.setShape(GradientDrawable.OVAL);
        Button btnClose = new Button(activity);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnClose.setBackground(drawable);
        } else {
            btnClose.setBackgroundDrawable(drawable);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        TextView textbtnClose = new TextView(activity);
        textbtnClose.setGravity(Gravity.CENTER);
        textbtnClose.setTextColor(Color.parseColor("#FF0000"));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The button side is the shorter screen side divided by 13 using integer division; for
        // example, 1080x1920 pixels gives 1080/13 = 83.
        int size = width > height ? height : width;
        size = size / 13;

        int text_size = 12;
        textbtnClose.setText("X");
        textbtnClose.setTextSize(text_size);
        btnClose.setHeight(size);
        btnClose.setWidth(size);
        textbtnClose.setHeight(size);
        textbtnClose.setWidth(size);
        // 放大字号, 直到 "X" 的宽度不小于按钮尺寸的 1/2.5
        while (true) {
            // With size 83 the loop stops once X measures at least 33.2 pixels, starting from text
            // size 12 and rising one step at a time.
            double paint_size = textbtnClose.getPaint().measureText("X");
            if (paint_size < size / 2.5) {
                text_size++;
                textbtnClose.setTextSize(text_size);
            } else {
                break;
            }
        }
        layout.addView(textbtnClose);
        layout.addView(btnClose);

        // The cast works because addView without parameters gave btnClose RelativeLayout params;
        // the label then shares this same object, so both occupy one square at the top right.
        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        // The margin is half the button size from the top and right edges, for example 41 pixels
        // when size is 83.
        int distance = size / 2;
        closeParams.setMargins(0, distance, distance, 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textbtnClose.setLayoutParams(closeParams);
        // addContentView lays the overlay on top of the existing content instead of replacing it;
        // close later removes it from this parent.
        activity.addContentView(layout, params);
    }

    /**
     * <b>启动方法</b>: 打开url
     *
     * @param url -- 需要打开的 url
     */
    public static void open(final String url) {
        // The activity is read on the calling thread, and all view work is posted to run on its UI
        // thread.
        final Activity activity = ActivityManager.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An already open page is closed first, which nulls instance, so a new GameWebView
                // is created for this URL.
                if (isopen || instance != null)
                    instance.close();
                if (instance == null) {
                    instance = new GameWebView();
                }
                isopen = true;
                instance.show(url);
            }
        });
    }
}
