/*
 * Drives an in-app APK update. A notice dialog offers the update, and confirming asks for storage
 * permission when needed. An existing APK with a matching MD5 is then installed directly;
 * otherwise a new one is downloaded on a worker thread and checked before installing. The caller
 * fills the public fields (ApkUrl, ApkMD5, ApkName, ApkMsg, forceUpdate, clearCache) and calls
 * showNoticeDialog. The worker reports to the handler with messages 1 (progress), 2 (install) and
 * 3 (error toast), and the static apkDir and apkPath set by startUpdate are the paths that
 * downloadAPK and installAPK both use.
 */
package com.pellalix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static int permissionRequestCode = 114;
    private static String apkPath = "";
    private static String apkDir = "/sdcard/updateAPK/";
    private Context context;
    public String ApkUrl = "";
    public String ApkMD5 = "";
    public String ApkName = "update.apk";
    public String ApkMsg = "";
    public String updateDescription = "";
    private String titleText = "发现新版本";
    private String downloadTitle = "正在玩命下载中...";
    private String cancelText = "待会更新";
    private String confirmText = "现在更新";
    public boolean forceUpdate = true;
    public boolean clearCache = false;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler for message
     * 1.
     */
    private int downloadProgress;
    /**
     * Checked after each written chunk; when it is true the loop stops, and the partial file is
     * neither checked nor installed.
     */
    private boolean cancelDownload = false;
    private ProgressDialog progressDialog;
    private AlertDialog updateDialog;
    /**
     * new Handler() binds to the Looper of the constructing thread. UpdateManager therefore has to
     * be created on a thread that has one, normally the main thread, where the dialogs and toasts
     * are then touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog.setProgress(downloadProgress);
                    break;
                case 2:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // installAPK reads the static apkPath, so this relies on startUpdate having
                    // set it.
                    installAPK();
                    break;
                case 3:
                    // Shown both for network failures and for an MD5 mismatch after download.
                    Toast.makeText(context, "网络断开，请稍候再试", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateManager(Context context) {
        // Every instance registers its own listener, which continues the flow after the permission
        // request made from the confirm button.
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
                if (requestCode == permissionRequestCode) {
                    final List<String> denied = new ArrayList<>();
                    // Collects each permission whose result is not granted; startUpdate runs, on
                    // the UI thread, only when none was denied.
                    for (int i = 0; i < grantResults.length; i++)
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            denied.add(permissions[i]);
                    ActivityManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!denied.isEmpty())
                                Toast.makeText(ActivityManager.getActivity(), "拒绝授权，将无法进入游戏，请在应用设置中打开权限后重启游戏！", Toast.LENGTH_SHORT).show();
                            else
                                startUpdate();
                        }
                    });
                }
            }
        });
        this.context = context;
    }

    /**
     * Deletes the internal cache and files directories, plus the external ones when external
     * storage is mounted, while keeping keepPath and the directories above it.
     */
    public static void clearAllCache(Context context, String keepPath) {
        deleteExcept(context.getCacheDir(), keepPath);
        deleteExcept(context.getFilesDir(), keepPath);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteExcept(context.getExternalCacheDir(), keepPath);
            deleteExcept(context.getExternalFilesDir(null), keepPath);
        }
    }

    /**
     * Hashes the file in 8 KB chunks and returns the digest as lowercase hex through BigInteger,
     * which drops leading zeros. A missing file or a read error gives an empty string.
     */
    private String md5(String filePath) {
        BigInteger bi = null;
        try {
            byte[] buffer = new byte[8192];
            int len;
            MessageDigest md = MessageDigest.getInstance("MD5");
            File f = new File(filePath);
            if (!f.exists())
                return "";
            try (FileInputStream fis = new FileInputStream(f)) {
                while ((len = fis.read(buffer)) != -1)
                    md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            bi = new BigInteger(1, digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bi == null ? "" : bi.toString(16);
    }

    private void startUpdate() {
        String sdStatus = Environment.getExternalStorageState();
        String savePath;
        // Uses internal files storage only when external storage is unmounted and removable;
        // otherwise it uses the app's external Downloads directory.
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable()) {
            savePath = context.getFilesDir().getPath();
        } else {
            // 获取App默认文件下载目录,根据用户的设置可能无法访问
            savePath = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        // 相关参数初始化
        apkDir = savePath + "/updateAPK/";
        // downloadAPK and installAPK read these static paths, so this method has to run before
        // either of them.
        apkPath = apkDir + ApkName;

        if (FileUtil.isFilePath(apkPath)) {
            //本地文件存在
            String localMd5 = md5(apkPath);//计算本地Md5
            // Compares through md5Digits so that a hash written with leading zeros or in upper
            // case still matches the BigInteger form from md5.
            if (md5Digits(localMd5).equals(md5Digits(ApkMD5))) {
                //Md5相同直接安装
                //跳转安装
                handler.sendEmptyMessage(2);
                return;
            }
        }
        //本地Md5不一致或者文件不存在时下载
        showDownloadDialog();
    }

    /**
     * Deletes depth-first, because File.delete only removes empty directories. The kept path is
     * returned without deleting it, so its parent stays non-empty and that delete fails, which
     * keeps every directory on the way to it. If except does not exist, everything under dir is
     * removed.
     */
    private static boolean deleteExcept(File dir, String except) {
        File exceptFile = new File(except);
        if (exceptFile.exists() && dir != null && dir.getAbsoluteFile().equals(exceptFile.getAbsoluteFile()))
            return true;
        if (dir != null && dir.isDirectory())
            for (String s : dir.list()) {
                deleteExcept(new File(dir, s), except);
            }
        return dir != null && dir.delete();
    }

    // 下载apk
    public void downloadAPK() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 302重定向
                    HttpURLConnection conn = (HttpURLConnection) new URL(ApkUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    // Automatic redirects are off on this first request so that a 302 reaches the
                    // check below, which opens a new connection to its Location header.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000);
                    conn.connect();
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        conn = (HttpURLConnection) (new URL(location)).openConnection();
                        conn.setConnectTimeout(15 * 1000);
                        conn.setReadTimeout(15 * 1000);
                    }
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(apkDir);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(apkPath);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    boolean completed = false;
                    do {
                        // Each chunk updates downloadProgress as a percentage of getContentLength
                        // (for example, 512 of 2048 bytes read gives 25) and posts message 1.
                        int numRead = is.read(buf);
                        count += Math.max(numRead, 0); // 末次读到-1不计入, 进度停在100
                        //计算进度条位置
                        downloadProgress = (int) (((float) count / length) * 100);
                        //更新进度
                        handler.sendEmptyMessage(1);
                        // A read of 0 or -1 is taken as the end of the stream and marks the
                        // download complete.
                        if (numRead <= 0) {
                            completed = true;
                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!cancelDownload);//点击取消停止下载
                    fos.close();
                    is.close();
                    if (completed) {
                        // A null or empty ApkMD5 skips verification; otherwise a mismatch deletes
                        // the file and posts message 3.
                        if (ApkMD5 == null || ApkMD5.length() == 0
                                || md5Digits(md5(apkPath)).equals(md5Digits(ApkMD5))) {
                            //下载完成通知安装
                            handler.sendEmptyMessage(2);
                        } else {
                            apkFile.delete();
                            handler.sendEmptyMessage(3);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a timeout after 15 s or a failed write, posts message
                    // 3.
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Normalizes a hex digest by trimming, lowercasing and removing leading zeros while keeping at
     * least one character: "00AB1" becomes "ab1", and "000" becomes "0".
     */
    private static String md5Digits(String hex) {
        String s = hex.trim().toLowerCase(Locale.ROOT);
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0')
            i++;
        return s.substring(i);
    }

    // 安装apk
    public void installAPK() {
        File apkFile = new File(apkPath);
        // Returns without doing anything when the APK is missing, so message 2 has no effect
        // before a file exists.
        if (!apkFile.exists()) {
            return;
        }
        // 跳转到新版本安装界面，开始安装
        if (clearCache) {
            // Passes apkPath as the path to keep, so the cache wipe spares the APK that is about
            // to be installed.
            clearAllCache(context, apkPath);
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N the file goes through a FileProvider content URI with read permission
        // granted; setFlags here replaces the FLAG_ACTIVITY_NEW_TASK set above. Older versions use
        // a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(i);
        // After one second the notice dialog is shown again on this thread's Looper, offering the
        // update again if the installer is left.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showNoticeDialog("");
            }
        }, 1000);
    }

    /**
     * The progress dialog is not cancelable and is dismissed only by the handler on message 2.
     */
    public void showDownloadDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(downloadTitle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
        downloadAPK();
    }

    // 显示更新信息窗口
    public void showNoticeDialog(String title) {
        // Keys present in the ApkMsg JSON override the dialog texts and the download title;
        // invalid JSON keeps the current texts.
        try {
            JSONObject js = new JSONObject(ApkMsg);
            if (js.has("title"))
                titleText = js.getString("title");
            if (js.has("downloadTitle"))
                downloadTitle = js.getString("downloadTitle");
            if (js.has("desc"))
                updateDescription = js.getString("desc");
            if (js.has("cancel"))
                cancelText = js.getString("cancel");
            if (js.has("determine"))
                confirmText = js.getString("determine");
        } catch (JSONException error) {

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(titleText);
        builder.setMessage(updateDescription);
        // 更新
        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On API levels above LOLLIPOP without WRITE_EXTERNAL_STORAGE, the update waits
                // for the permission result handled by the constructor's listener.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityManager.getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    return;
                }
                startUpdate();
            }
        });
        // 稍后更新
        if (!forceUpdate) {
            // The later button exists only when forceUpdate is false. Since the dialog is not
            // cancelable, a forced update leaves confirming as the only choice.
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        updateDialog = builder.create();
        updateDialog.setCancelable(false);
        updateDialog.show();
    }
}
