/*
 * Shows up to three splash images over a UnityPlayer view and removes them on request. showSplash
 * loads images from assets, or from drawable resources when no asset loads. It adds an ImageView
 * on top of the player and starts a timer that swaps in queued images. hideSplash removes the view
 * after a delay on the UI thread. The single shared instance keeps the view, timer and image queue
 * between these calls.
 */
package com.pellalix.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.ImageView;

import com.pellalix.android.ActivityManager;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import loader.debug.support.Logger;

public class SplashManager {
    private SplashManager() {
    }

    /**
     * The holder is initialised on the first getInstance call, so the instance is created lazily
     * and only once, without locking.
     */
    private static class InstanceHolder {
        private final static SplashManager INSTANCE = new SplashManager();
    }

    public static SplashManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ImageView splashView = null;
    private CountDownTimer timer = null;
    private List images = new ArrayList<>();
    private UnityPlayer unityPlayer = null;
    /**
     * Does nothing until showSplash has attached a view. The check repeats after the 700 ms delay
     * in case the view was removed in the meantime.
     */
    public void hideSplash() {
        if (unityPlayer == null || splashView == null ) {
            return;
        }
        // 执行隐藏函数
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (unityPlayer == null || splashView == null ) {
                    return;
                }
                Logger.info("Splash", "DeleteSplash");
                ActivityManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unityPlayer.removeView(SplashManager.this.splashView);
                        // An empty list lets a later showSplash load images again, because it
                        // returns early while the list is non-empty.
                        images = new ArrayList();
                        if (timer!=null){
                            timer.cancel();
                            timer=null;
                        }
                        SplashManager.this.splashView = null;
                    }
                });
            }
        }, 700);
    }
    /**
     * A null player falls back to the one kept from an earlier call. While images are still queued
     * the method returns, so repeated calls do not stack views.
     */
    public void showSplash(UnityPlayer player) {
        if (player==null){
            player=unityPlayer;
        }

        if (images.size()>0){
            return;
        }
        Logger.info("Splash","ShowSplash 23032920v-loadSo");

        // 从 assets 加载启动图
        for (int i=0;i<3;i++) {
            try {
                String imgName = String.format("splash_image_%s.png", i);
                InputStream stream = ActivityManager.getActivity().getAssets().open(imgName);
                if (stream!=null){
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    if (bitmap!=null) {
                        images.add(bitmap);
                    }else{
                        break;
                    }
                }else{
                    break;
                }
            } catch(Exception e) {
                Logger.error("Splash",e.getMessage());
                break;
            }
        }
        // Drawables are tried only when no asset image loaded, and without a player there is
        // nothing to attach to.
        if (images.size()<=0 || player==null){
            if (player==null)return;
            for (int i=0;i<3;i++){
                int id = ActivityManager.getActivity().getResources().getIdentifier("splash_image_"+i, "drawable", ActivityManager.getActivity().getPackageName());
                // Drawable ids are queued in the same order, stopping at the first name that
                // resolves to 0.
                if(splashView == null && id !=0){
                    images.add(id);
                }else{
                    break;
                }
            }
            if (images.size()<=0){
                return;
            }
        }
        try {
            // 初始化splash view
            splashView = new ImageView(ActivityManager.getActivity());
            splashView.setBackgroundColor(Color.WHITE);
            splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 添加splash view到顶层
            player.addView(splashView);
            unityPlayer = player;

            // The queue mixes Bitmaps and Integer resource ids, so each entry is checked by type.
            // The first image is shown now and again on the first tick, which removes it from the
            // queue.
            if(images.get(0) instanceof Bitmap){
                splashView.setImageBitmap((Bitmap)images.get(0));
            }else if(images.get(0) instanceof Integer){
                splashView.setImageResource((Integer) images.get(0));
            }
            // 开始计时器
            timer = new CountDownTimer(6000, 1750) {
                @Override
                public void onFinish() {
                }
                @Override
                public void onTick(long millisUntilFinished) {
                    if(images.size()>0){
                        if ( splashView!=null) {
                            if (images.get(0) instanceof Bitmap) {
                                splashView.setImageBitmap((Bitmap) images.get(0));
                            } else if (images.get(0) instanceof Integer) {
                                splashView.setImageResource((Integer) images.get(0));
                            }
                        }
                        images.remove(0);
                    }else{
                        hideSplash();
                    }
                }
            };
            timer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
