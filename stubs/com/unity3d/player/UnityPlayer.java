// Stand-in for the Unity engine's player view: the engine is not rebuilt here. It shows a plain
// solid placeholder where the game would draw and takes the calls the host activity makes.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private boolean paused = true;

    /**
     * The events argument is ignored, so neither callback is ever called, unlike Unity, whose
     * player reports unloading and quitting through it.
     */
    public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents events) {
        super(activity);
        setBackgroundColor(Color.rgb(0x20, 0x60, 0x30));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * The engine would take the event; the stand-in consumes it.
     */
    public boolean injectEvent(InputEvent event) {
        return true;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void destroy() {
        paused = true;
    }

    public void lowMemory() {
    }

    public void newIntent(Intent intent) {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
