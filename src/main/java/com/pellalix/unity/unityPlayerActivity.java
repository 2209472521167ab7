/*
 * Hosts the Unity player as a full-screen activity and forwards its lifecycle, input and system
 * callbacks to the UnityPlayer and to the static ActivityManager. onCreate builds the player,
 * optionally loading native libraries from NirvanaPlayerActivity.osDirPath. It then registers the
 * activity, context and player with ActivityManager and creates the channel agent and network
 * watcher before ActivityManager.onCreate runs. Pausing and resuming the player is split between
 * onPause/onResume and onStop/onStart, depending on whether Unity's MultiWindowSupport, reached by
 * reflection, reports a resizable window.
 */
package com.pellalix.unity;

import app.util.log.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.NetWorkState;
import com.pellalix.channel.ChannelAgent;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class unityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer unityPlayer;
    /**
     * Static, so it is shared by every instance. After the first failed reflective lookup,
     * allowsResizableWindow stops trying for the rest of the process.
     */
    private static int multiWindowError = 0; // 0: Unknown/success, -1: fail(unsupport and any else error)

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The base context reaches ActivityManager here, before onCreate. onCreate later replaces
        // it with getBaseContext().
        ActivityManager.setContext(base);
        ActivityManager.attachBaseContext(base);
        Logger.debug("UnityPlayerActivity", "attachBaseContext");
    }

    /**
     * Hook for subclasses to rewrite the "unity" intent extra. This version returns it unchanged,
     * including null.
     */
    protected String filterUnityArgument(String arg) {
        return arg;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events go straight to the player. Other key events follow
        // normal dispatch, which can end in onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return unityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("UnityPlayerActivity", "onActivityResult: " + requestCode + " | " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        ActivityManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("UnityPlayerActivity", "onBackPressed");
        super.onBackPressed();
        ActivityManager.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("UnityPlayerActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
        ActivityManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 16 and up the layout extends under the system bars. On API 28 and up it also
        // extends into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                            .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View
                            .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // The filtered value is written back into the activity's intent before the UnityPlayer is
        // constructed.
        String unityArgument = filterUnityArgument(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", unityArgument);

        // nativeLibraryDir points at osDirPath only while the UnityPlayer constructor runs. It is
        // restored after setContentView and requestFocus, so later readers see the original
        // directory.
        String nativeLibDir = getApplicationInfo().nativeLibraryDir;
        if (NirvanaPlayerActivity.osDirPath != null)
            getApplicationInfo().nativeLibraryDir = NirvanaPlayerActivity.osDirPath;
        unityPlayer = new UnityPlayer(this, this);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
        getApplicationInfo().nativeLibraryDir = nativeLibDir;

        // The activity, context and player are set on ActivityManager before the channel agent and
        // NetWorkState are created, so they are already in place when ActivityManager.onCreate
        // runs.
        ActivityManager.setActivity(this);
        ActivityManager.setContext(getBaseContext());
        ActivityManager.setUnityPlayer(unityPlayer);
        // The channel agent registers here, so its onCreate (the SDK's init) runs in the pass below.
        // NetWorkState registers too, so its receiver is listening from the first resume.
        ChannelAgent.getInstance();
        new NetWorkState();
        ActivityManager.onCreate(savedInstanceState);
        Logger.debug("UnityPlayerActivity", "onCreate");
        SplashManager.getInstance().showSplash(unityPlayer);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("UnityPlayerActivity", "onDestroy");
        // The player is destroyed before ActivityManager.onDestroy, so anything that call triggers
        // runs without a live player.
        unityPlayer.destroy();
        ActivityManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ActivityManager sees key-down first, and the player gets the event only when
        // ActivityManager returns false. Key-up has no such check.
        if (ActivityManager.onKeyDown(keyCode, event))
            return true;
        return unityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override
    public void onLowMemory() {
        Logger.debug("UnityPlayerActivity", "onLowMemory");
        super.onLowMemory();
        unityPlayer.lowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("UnityPlayerActivity", "onNewIntent");
        setIntent(intent);
        unityPlayer.newIntent(intent);
        ActivityManager.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Logger.debug("UnityPlayerActivity", "onPause");
        super.onPause();
        ActivityManager.onPause();
        // The multi-window state is saved on every pause, before deciding about the player. With a
        // resizable window the player keeps running here and is paused in onStop instead.
        saveMultiWindowMode(this);
        if (allowsResizableWindow(this))
            return;
        unityPlayer.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        Logger.debug("UnityPlayerActivity", "onRestart");
        super.onRestart();
        ActivityManager.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug("UnityPlayerActivity", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        ActivityManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Logger.debug("UnityPlayerActivity", "onResume");
        super.onResume();
        ActivityManager.onResume();
        // In the resizable case onStart has already resumed the player. Here it resumes again only
        // when isMultiWindowModeSaved reports true.
        if (allowsResizableWindow(this) && !isMultiWindowModeSaved(this))
            return;
        unityPlayer.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("UnityPlayerActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        ActivityManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Logger.debug("UnityPlayerActivity", "onStart");
        super.onStart();
        ActivityManager.onStart();
        // With a resizable window and the saved flag false, onStart resumes, onResume skips,
        // onPause skips and onStop pauses. With a non-resizable window or a failed lookup, only
        // onResume and onPause act on the player.
        if (!allowsResizableWindow(this))
            return;
        unityPlayer.resume();
    }

    @Override
    protected void onStop() {
        Logger.debug("UnityPlayerActivity", "onStop");
        super.onStop();
        ActivityManager.onStop();
        if (!allowsResizableWindow(this))
            return;
        unityPlayer.pause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.debug("UnityPlayerActivity", "onTrimMemory : " + level);
        super.onTrimMemory(level);
        ActivityManager.onTrimMemory(level);
        // Every level goes to ActivityManager, but only TRIM_MEMORY_RUNNING_CRITICAL reaches the
        // player, as a low-memory call.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            unityPlayer.lowMemory();
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Quitting kills the whole process instead of finishing the activity, so onDestroy and its
        // ActivityManager call are not reached.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // An unload sends the task to the background instead of finishing, so the activity stays
        // alive.
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.debug("UnityPlayerActivity", "onWindowFocusChanged : " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
        ActivityManager.onWindowFocusChanged(hasFocus);
    }

    /**
     * Calls MultiWindowSupport.isMultiWindowModeChangedToTrue by reflection. Any failure,
     * including a missing class, silently gives false and, unlike allowsResizableWindow, leaves
     * multiWindowError untouched.
     */
    private boolean isMultiWindowModeSaved(Activity activity) { // Multi Window 대응 - 저장된 값.
        try {
            Class clsType = Class.forName("com.unity3d.player.MultiWindowSupport");
            if (clsType != null) {
                Method method = clsType.getMethod("isMultiWindowModeChangedToTrue", Activity.class);
                if (method != null) {
                    return (boolean) method.invoke(clsType, this);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reflective call to saveMultiWindowMode. Exceptions are swallowed, so without
     * MultiWindowSupport this does nothing.
     */
    private void saveMultiWindowMode(Activity activity) { // Multi Window 대응 - 저장하기.
        try {
            Class clsType = Class.forName("com.unity3d.player.MultiWindowSupport");
            if (clsType != null) {
                Method method = clsType.getMethod("saveMultiWindowMode", Activity.class);
                if (method != null) {
                    method.invoke(clsType, this);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drives the pause/resume split above. The first exception is logged and sets multiWindowError
     * to -1, and later calls then return false without reflection. A successful call leaves the
     * flag at 0, so the method is looked up again on every call.
     */
    private boolean allowsResizableWindow(Activity activity) { // Multi Window 대응 - 지원 여부확인하기.
        // multiWindowError가 -1이면 예외가 발생한 것이므로 더이상 체크하지않음.
        if (multiWindowError < 0)
            return false;
        try {
            Class clsType = Class.forName("com.unity3d.player.MultiWindowSupport");
            if (clsType != null) {
                Method method = clsType.getMethod("getAllowResizableWindow", Activity.class);
                if (method != null) {
                    // A null return fails the unboxing cast and lands in the catch, which also
                    // sets the error flag.
                    return (boolean) method.invoke(clsType, this);
                }
            }
        } catch (Exception ex) {
            Logger.error("UnityPlayerActivity", "getAllowResizableWindow:" + ex.toString());
            multiWindowError = -1;
        }
        return false;
    }
}
