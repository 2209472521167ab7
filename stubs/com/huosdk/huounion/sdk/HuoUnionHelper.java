// Stand-in for the HuoUnion channel SDK, which is not rebuilt here.
package com.huosdk.huounion.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.pellalix.android.ActivityManager;

/**
 * Entry point of the stand-in SDK: keeps the callback given to init, shows a small "SDK" float
 * button over the current activity and answers exit requests.
 */
public class HuoUnionHelper {
    private static final HuoUnionHelper INSTANCE = new HuoUnionHelper();

    private Activity activity;
    private IHuoUnionSDKCallback callback;
    private TextView floatView;

    private HuoUnionHelper() {
    }

    public static HuoUnionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The callback given to init, or null if init was never called. Used by the other stand-in
     * classes to answer their calls.
     */
    public IHuoUnionSDKCallback callback() {
        return callback;
    }

    /**
     * Keeps the activity and callback, then reports success on the main thread. The flag is
     * accepted and not used.
     */
    public void init(Activity activity, final IHuoUnionSDKCallback callback, boolean flag) {
        this.activity = activity;
        this.callback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onInitResult(1, "init success");
                }
            }
        });
    }

    /**
     * Adds the float button at the top-left of the current activity, unless it is already there.
     */
    public void showFloatButton() {
        Activity current = currentActivity();
        if (current == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) current.getWindow().getDecorView();
        if (floatView != null && floatView.getParent() == decor) {
            return;
        }
        // A view made for another activity is dropped and a new one made for this one.
        hideFloatButton();
        floatView = createFloatView(current);
        decor.addView(floatView);
    }

    /**
     * Removes the float button from wherever it was added.
     */
    public void hideFloatButton() {
        if (floatView != null && floatView.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
    }

    /**
     * The stand-in has no exit screen of its own, so it asks the game for the default one (-1).
     */
    public void exitGame() {
        if (callback != null) {
            callback.onExitGameResult(-1);
        }
    }

    /**
     * Asks the player to confirm exiting: 1 when confirmed, 0 when cancelled.
     */
    public void showDefaultExitUI() {
        Activity current = currentActivity();
        if (current == null) {
            return;
        }
        new AlertDialog.Builder(current)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onExitGameResult(1);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onExitGameResult(0);
                        }
                    }
                })
                .show();
    }

    public void onRestart() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The game's current activity, or the one given to init if there is none.
     */
    private Activity currentActivity() {
        Activity current = ActivityManager.getActivity();
        return current != null ? current : activity;
    }

    private static TextView createFloatView(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        int margin = (int) (8 * density);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.rgb(0xF0, 0x80, 0x20));

        TextView view = new TextView(activity);
        view.setText("SDK");
        view.setTextColor(Color.WHITE);
        view.setTextSize(11);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = margin;
        params.topMargin = margin;
        view.setLayoutParams(params);
        return view;
    }
}
