/*
 * Copies an image file into the public DCIM folder as a JPEG and asks the media scanner to index
 * it, and checks or requests the storage permission needed for that. Results go to two static
 * CallBack fields that start as no-ops. addToPhoto and requestPhotoPurview replace them when given
 * a non-null callback, and the replacement stays for later calls. The answer to a permission
 * request arrives through the listener registered in the static block, which reports true only if
 * no requested permission was denied.
 */
package com.pellalix.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.pellalix.config.YYConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageTool {
    static {
        // 注册 ActivityListener 监听者
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override
            public void onRequestPermissionsResult(final int requestCode,
                                                   final String[] permissions, int[] grantResults) {

                // Only REQUEST_CODE_PERMISSION is handled; codes from other callers are left to
                // other listeners.
                if (requestCode == ImageTool.REQUEST_CODE_PERMISSION) {
                    final List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permissions[i]);
                        }
                    }
                    if (!deniedPermissions.isEmpty()) {
                        permissionCallback.onCallback(false,"");
                    } else {
                        permissionCallback.onCallback(true, "");
                    }
                }
            }
        });
    }

    private static String TAG = "ImageTool";

    /**
     * Does nothing until requestPhotoPurview installs a caller's callback.
     */
    private static CallBack permissionCallback = new CallBack() {
        @Override
        public void onCallback(boolean success, String result) {
        }
    };

    /**
     * Does nothing until addToPhoto installs a caller's callback.
     */
    private static CallBack photoCallback = new CallBack() {
        @Override
        public void onCallback(boolean success, String result) {

        }
    };

    private final static int REQUEST_CODE_PERMISSION = YYConfig.AUTHORITY_REQ_IMG_STORAGE;

    /**
     * 保存图片到图库
     **/
    public static void addToPhoto(String imagePath, CallBack callback) {
        // A null callback keeps the one from an earlier call.
        if (null != callback)
            photoCallback = callback;

        // The image is decoded and re-encoded, so the DCIM copy is always a quality-100 JPEG under
        // the source file's name, whatever the source format.
        Bitmap bmp = loadBitmap(ActivityManager.getActivity(), imagePath);
        boolean isSuccess = false;
        File imageFile = null;
        if (null != bmp) {
            try {
                String path = imagePath.trim();
                File file = new File(path);
                String imageName = file.getName();
                // Falls back to a name built from the current milliseconds.
                if (imageName == null || imageName.length() <= 0) {
                    imageName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                }
                imageFile = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                        + "/" + imageName);
                // An existing file of the same name in DCIM is replaced.
                if (imageFile.exists()) imageFile.delete();

                try {
                    imageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    // isSuccess comes only from compress, so a failed write or an undecodable
                    // source leaves it false.
                    isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Scanning runs whenever a target file was chosen, even if writing failed; a source that
        // could not be decoded skips it.
        if (null != imageFile) {
            // From KITKAT on, only this file is scanned; older versions broadcast MEDIA_MOUNTED
            // for its parent directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(ActivityManager.getActivity(),
                        new String[]{imageFile.getAbsolutePath()}, null, null);
            } else {
                String parentDir = imageFile.getParent();
                File file = new File(parentDir);
                ActivityManager.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.fromFile(file.getAbsoluteFile())));
            }
        }
        photoCallback.onCallback(isSuccess, "");
    }

    private static Bitmap loadBitmap(Context context, String path) {
        Bitmap bitmap = null;
        try {
            // Returns null if the file cannot be opened; decodeStream also gives null for data
            // that is not an image.
            InputStream is = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "loadBitmap: " + e.toString());
        }
        return bitmap;
    }

    /**
     * android 6.0以后需要动态申请权限
     **/
    public static boolean isPhotoPurview() {

        // Below M (API 23) permission is reported as granted without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // From M on, the answer depends only on WRITE_EXTERNAL_STORAGE being granted.
        if (ActivityManager.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * An already granted permission is reported as true at once; otherwise the answer comes later
     * through the static listener.
     */
    public static void requestPhotoPurview(CallBack callback) {
        if (null != callback)
            permissionCallback = callback;

        if (isPhotoPurview()) {
            permissionCallback.onCallback(true, "");
            return;
        }

        // Requests WRITE_EXTERNAL_STORAGE under REQUEST_CODE_PERMISSION and returns without
        // calling back, leaving the answer to the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager.getActivity().requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
            return;
        }

        permissionCallback.onCallback(true, "");
    }
}
