package com.pellalix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the game host's activity, context and player, and passes each of its lifecycle calls to
 * the registered listeners in the order they registered. Listeners register from static blocks
 * when their class first loads, which can happen during a dispatch: the list is copied on write,
 * so a dispatch goes on over the listeners it started with.
 */
public final class ActivityManager {
    private static final List<DefaultActivityListener> listeners = new CopyOnWriteArrayList<>();
    private static Activity activity;
    private static Context context;
    private static UnityPlayer unityPlayer;

    private ActivityManager() {
    }

    public static void registerListener(DefaultActivityListener listener) {
        listeners.add(listener);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        ActivityManager.activity = activity;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ActivityManager.context = context;
    }

    public static UnityPlayer getUnityPlayer() {
        return unityPlayer;
    }

    public static void setUnityPlayer(UnityPlayer unityPlayer) {
        ActivityManager.unityPlayer = unityPlayer;
    }

    public static void attachBaseContext(Context base) {
        for (DefaultActivityListener listener : listeners)
            listener.attachBaseContext(base);
    }

    public static void onCreate(Bundle savedInstanceState) {
        for (DefaultActivityListener listener : listeners)
            listener.onCreate(savedInstanceState);
    }

    public static void onStart() {
        for (DefaultActivityListener listener : listeners)
            listener.onStart();
    }

    public static void onRestart() {
        for (DefaultActivityListener listener : listeners)
            listener.onRestart();
    }

    public static void onResume() {
        for (DefaultActivityListener listener : listeners)
            listener.onResume();
    }

    public static void onPause() {
        for (DefaultActivityListener listener : listeners)
            listener.onPause();
    }

    public static void onStop() {
        for (DefaultActivityListener listener : listeners)
            listener.onStop();
    }

    public static void onDestroy() {
        for (DefaultActivityListener listener : listeners)
            listener.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (DefaultActivityListener listener : listeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (DefaultActivityListener listener : listeners)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onNewIntent(Intent intent) {
        for (DefaultActivityListener listener : listeners)
            listener.onNewIntent(intent);
    }

    public static void onSaveInstanceState(Bundle outState) {
        for (DefaultActivityListener listener : listeners)
            listener.onSaveInstanceState(outState);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        for (DefaultActivityListener listener : listeners)
            listener.onRestoreInstanceState(savedInstanceState);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (DefaultActivityListener listener : listeners)
            listener.onConfigurationChanged(newConfig);
    }

    public static void onTrimMemory(int level) {
        for (DefaultActivityListener listener : listeners)
            listener.onTrimMemory(level);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        for (DefaultActivityListener listener : listeners)
            listener.onWindowFocusChanged(hasFocus);
    }

    public static void onBackPressed() {
        for (DefaultActivityListener listener : listeners)
            listener.onBackPressed();
    }

    /**
     * Stops at the first listener that consumes the key, so GameWebView's back handling closes
     * its overlay without ChannelAgent also taking the same press as an exit.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        for (DefaultActivityListener listener : listeners)
            if (listener.onKeyDown(keyCode, event))
                return true;
        return false;
    }
}
