/*
 * Gets a square avatar from the camera or the gallery, crops it with the system crop activity and
 * writes it at two sizes as JPEG files. pickFromCamera and pickFromPhoto store the listener and
 * sizes in static fields, check permissions and start the camera or gallery. Permission answers
 * and activity results come back through the listener registered in the static block.
 * handleActivityResult passes the chosen image to startCrop, and the crop result goes to
 * processCapturedData, which saves avatar_big.jpg and avatar_small.jpg. Only one pick runs at a
 * time: pendingListener marks it, and notifyListener clears it before reporting paths or nulls.
 */
package com.pellalix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import com.pellalix.config.YYConfig;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ImagePicker {
    static {
        // 注册 ActivityListener 监听者
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                ImagePicker.handleActivityResult(requestCode, resultCode, intent);
            }

            @Override
            public void onRequestPermissionsResult(final int requestCode,
                                                   final String[] permissions, int[] grantResults) {

                // Only this class's three permission codes are handled here; other codes reach
                // every listener and are ignored.
                if (requestCode == ImagePicker.REQUEST_PERMISSION_FOR_CAMERA ||
                        requestCode == ImagePicker.REQUEST_PERMISSION_FOR_CAMERA_STORAGE ||
                        requestCode == ImagePicker.REQUEST_PERMISSION_FOR_READ_FILE) {
                    // Collects each permission not granted; a single denial is enough to fail the
                    // pick.
                    final List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permissions[i]);
                        }
                    }
                    // The outcome is posted to the UI thread, where the toast is shown or the pick
                    // is resumed.
                    ActivityManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!deniedPermissions.isEmpty()) {
                                // Only the first camera code means the camera permission was
                                // refused. A CAMERA_STORAGE denial concerns storage.
                                if (requestCode == ImagePicker.REQUEST_PERMISSION_FOR_CAMERA) {
                                    Toast.makeText(ActivityManager.getActivity(),
                                            "请用户同意授权,在授权管理中授权文件相机权限,用于换头像数据", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ActivityManager.getActivity(),
                                            "请用户同意授权,在授权管理中授权文件存储权限,用于换头像数据", Toast.LENGTH_SHORT).show();
                                }

                                notifyListener(null, null);
                            } else {
                                // pendingListener is cleared before the pick method is entered
                                // again, because both pick methods reject a call while a listener
                                // is pending; the bigSize and smallSize stored by the first call
                                // are passed back in.
                                ImagePickListener listener = pendingListener;
                                pendingListener = null;
                                // 可以继续了.
                                if (requestCode == ImagePicker.REQUEST_PERMISSION_FOR_READ_FILE) {
                                    // READ_FILE came from pickFromPhoto; both camera codes resume
                                    // pickFromCamera, which re-checks whichever permission is
                                    // still missing.
                                    ImagePicker.pickFromPhoto(bigSize, smallSize, listener);
                                } else {
                                    ImagePicker.pickFromCamera(bigSize, smallSize, listener);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * All registered listeners see every result. These codes must differ from each other and from
     * ImageTool's; all of them are YYConfig's codes.
     */
    private final static int REQUEST_PERMISSION_FOR_CAMERA = YYConfig.AUTHORITY_REQ_CAMERA;
    private final static int REQUEST_PERMISSION_FOR_CAMERA_STORAGE = YYConfig.AUTHORITY_REQ_2_STORAGE;
    private final static int REQUEST_PERMISSION_FOR_READ_FILE = YYConfig.AUTHORITY_REQ_1_STORAGE;

    private final static int REQUEST_IMAGE_CAMERA = YYConfig.AUTHORITY_ACT_CAPTURE; // 原始图来自相机
    private final static int REQUEST_IMAGE_PHOTO = YYConfig.AUTHORITY_ACT_ALBUM; // 原始图来自文件系统
    private final static int REQUEST_IMAGE_CROP = YYConfig.AUTHORITY_ACT_CROP; // 裁剪到最终时的图像文件目录

    /**
     * Set by startCrop and read by processCapturedData, which deletes the file when done.
     */
    private static String imagePath; // 裁剪输出的图像文件路径
    private static int bigSize; // 最终图像大小
    private static int smallSize; // 最终图像小尺寸大小
    private static ImagePickListener pendingListener; // 正在等待的图像选取监听器
    /**
     * Set by pickFromCamera to the capture target; the camera result is read from here, not from
     * the result intent.
     */
    private static Uri cameraUri; // camera 得到的Uri

    // 返回选图使用的 camera/ 目录
    private static String getPickDirectory() {
        // Below Q the directory sits under FileUtil's cache path, and from Q on it is camera/
        // under the shared Pictures directory. The capture file, the crop output and both avatars
        // all live here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return FileUtil.getCacheDirPath() + "camera/";
        else return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/camera/";
    }

    // 创建选图使用的 camera/ 目录
    private static void createPickDirectory() {
        FileUtil.createDirectory(getPickDirectory());
    }

    // 裁剪完成后, 生成大小两种尺寸的头像文件
    private static void processCapturedData(int resultCode, Intent data) {
        try {
            Bitmap cropped = null;
            // The crop result may carry a Bitmap in the data extra, though startCrop asks for
            // return-data false. Failing that, imagePath is read first through a content Uri and
            // then directly as a file.
            if (data != null) {
                cropped = (Bitmap) data.getParcelableExtra("data");
            }
            if (cropped == null) {
                try {
                    File file = new File(imagePath);
                    Uri uri = FileUtil.getUriForFile(ActivityManager.getActivity(), file);
                    try (InputStream in = ActivityManager.getActivity().getContentResolver()
                            .openInputStream(uri)) {
                        cropped = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cropped == null) {
                cropped = BitmapFactory.decodeFile(imagePath);
            }

            // Both sizes are scaled from the same decoded bitmap and overwrite any earlier avatar
            // files of the same name.
            String avatarPath = getPickDirectory();
            String bigAvatarPath = avatarPath + "avatar_big.jpg";
            String smallAvatarPath = avatarPath + "avatar_small.jpg";
            // If no decode succeeded, cropped is null and saveScaledBitmap throws on getWidth, so
            // the outer catch reports nulls.
            saveScaledBitmap(cropped, bigSize, bigAvatarPath);
            saveScaledBitmap(cropped, smallSize, smallAvatarPath);
            // Only the two avatar files remain; the crop output is deleted before the listener
            // hears of them.
            FileUtil.deleteFileOrDir(imagePath);
            notifyListener(bigAvatarPath, smallAvatarPath);
        } catch (Exception e) {
            e.printStackTrace();
            notifyListener(null, null);
        }
    }

    private static void saveScaledBitmap(Bitmap source, int size, String path) throws IOException {
        // Scales width to size and height by the same factor; for example, a 500x500 crop with
        // size 200 gives factor 0.4 and a 200x200 bitmap.
        float factor = (float) size / source.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Opens path for writing, replacing any existing file, and stores the image as JPEG at
        // quality 80.
        FileOutputStream out = new FileOutputStream(path);
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
        out.close();
    }

    private static void startCrop(Uri source) {
        try {
            createPickDirectory();
            // Every crop writes to the same imagepicker.jpg, which processCapturedData later reads
            // and deletes.
            imagePath = getPickDirectory() + "imagepicker.jpg";
            Uri output = Uri.fromFile(new File(imagePath));
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            // From N on, the flags let the cropping app read the source Uri and write the output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The extras ask for a 1:1 crop of bigSize by bigSize pixels, written to the output
            // file rather than returned in the intent.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", bigSize);
            intent.putExtra("outputY", bigSize);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // If no app handles the crop action, the pick ends at once with nulls.
            if (intent.resolveActivity(ActivityManager.getActivity().getPackageManager()) != null) {
                ActivityManager.getActivity().startActivityForResult(intent, REQUEST_IMAGE_CROP);
            } else {
                notifyListener(null, null);
            }

        } catch (Exception e) {
            Log.e("ImagePicker", e.getMessage());
            notifyListener(null, null);
        }
    }

    // 响应 onActivityResult 回调
    private static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ImagePicker", "onActivityResult, requestCode= " + requestCode + ",resultCode=" + resultCode);
        // Any non-OK result of its own requests, including a cancel, fails the pending request.
        if (Activity.RESULT_OK != resultCode && requestCode >= REQUEST_IMAGE_CAMERA && requestCode <= REQUEST_IMAGE_CROP) {
            notifyListener(null, null);
            return;
        }

        Uri uri = null;

        try {
            switch (requestCode) {
                // The crop result ends the flow; the return keeps it from reaching startCrop a
                // second time.
                case REQUEST_IMAGE_CROP:
                    processCapturedData(resultCode, data);
                    return;

                case REQUEST_IMAGE_PHOTO:
                    // The gallery Uri is copied by FileUtil into a local file, and that file's Uri
                    // goes to the crop app. A missing result intent makes getData throw, and the
                    // catch turns that into nulls.
                    uri = data.getData();
                    File file = FileUtil.copyUriToFile(uri, ActivityManager.getActivity());
                    uri = FileUtil.getUriForFile(ActivityManager.getActivity(), file);
                    break;

                case REQUEST_IMAGE_CAMERA:
                    uri = cameraUri;
                    break;

                // Codes that belong to other callers return here and leave the pending pick
                // untouched.
                default:
                    return;
            }

            startCrop(uri);

        } catch (Exception ex) {
            ex.printStackTrace();
            notifyListener(null, null);
        }
    }

    private static boolean checkStoragePermission(final int requestCode){
        // Below Q this passes without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Q on, a missing WRITE_EXTERNAL_STORAGE is requested under the caller's
                // code, and false tells the caller to stop until the permission result re-enters
                // the pick.
                if (ActivityManager.getActivity().checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityManager.getActivity().requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyListener(null, null);
            return false;
        }
        return true;
    }

    /**
     * Clearing the field before the call lets onPick start a new pick at once; with no pick
     * pending, nothing is reported.
     */
    private static void notifyListener(String bigPath, String smallPath) {
        if (pendingListener != null) {
            ImagePickListener listener = pendingListener;
            pendingListener = null;
            listener.onPick(bigPath, smallPath);
        }
    }

    /**
     * 启动相机拍照.大部分工作在 onActivityResult 中完成.
     */
    public static void pickFromCamera(int bigSize, int smallSize, ImagePickListener listener) {
        assert listener != null;

        // A pick already in progress keeps running, and this caller gets nulls straight away.
        if (pendingListener != null) {
            listener.onPick(null, null);
            return;
        }
        pendingListener = listener;
        ImagePicker.bigSize = bigSize;
        ImagePicker.smallSize = smallSize;

        // The camera permission is checked first. After it is granted, the restart re-enters here
        // and then checks storage under CAMERA_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 照相需要 android.permission.CAMERA
            if (ActivityManager.getActivity().checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Returns without starting the camera; the permission result resumes the pick
                // through the static listener.
                ActivityManager.getActivity().requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_FOR_CAMERA);
                return;
            }
        }
        if (!checkStoragePermission(REQUEST_PERMISSION_FOR_CAMERA_STORAGE)) return;

        // Removes the whole pick directory, including earlier captures and avatar files, before a
        // new capture.
        FileUtil.deleteFileOrDir(getPickDirectory());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }
            createPickDirectory();
            // The capture file is named after the current milliseconds, so each capture gets a new
            // name.
            String path = getPickDirectory() + System.currentTimeMillis() + ".jpg";
            File dest = new File(path);
            // The Uri from FileUtil is stored in cameraUri for handleActivityResult and given to
            // the camera as its output.
            cameraUri = FileUtil.getUriForFile(ActivityManager.getActivity(), dest);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N on, the read grant lets the camera app access the Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            ActivityManager.getActivity().startActivityForResult(intent, REQUEST_IMAGE_CAMERA);

        } catch (Exception e) {
            Log.e("ImagePicker", e.getMessage());
            notifyListener(null, null);
        }
    }

    /**
     * 启动相册选图.大部分工作在 onActivityResult 中完成.
     */
    public static void pickFromPhoto(int bigSize, int smallSize, ImagePickListener listener) {
        assert listener != null;
        // Same single-pick rule as pickFromCamera: a pick in progress makes this call report nulls
        // at once.
        if (pendingListener != null) {
            listener.onPick(null, null);
            return;
        }
        pendingListener = listener;
        ImagePicker.bigSize = bigSize;
        ImagePicker.smallSize = smallSize;

        // On Q and later, a missing storage permission defers the pick to the permission result
        // under REQUEST_PERMISSION_FOR_READ_FILE.
        if (!checkStoragePermission(REQUEST_PERMISSION_FOR_READ_FILE)) return;

        FileUtil.deleteFileOrDir(getPickDirectory());

        try {
            // Opens an image chooser on the external media store; its result comes back as
            // REQUEST_IMAGE_PHOTO.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            ActivityManager.getActivity().startActivityForResult(intent, REQUEST_IMAGE_PHOTO);

        } catch (Exception e) {
            Log.e("ImagePicker", e.getMessage());
            notifyListener(null, null);
        }
    }
}
