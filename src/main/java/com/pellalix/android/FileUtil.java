/*
 * File helpers covering cache-directory lookup, directory creation and recursive deletion, stream
 * copying, and conversion between files and Uris. AudioRecorder builds its file path from
 * getCacheDirPath, which always ends in "/", so names can be appended directly. getUriForFile
 * switches to a FileProvider Uri on Android 7 and above. copyUriToFile turns file and content Uris
 * into a local File.
 */
package com.pellalix.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtil {

    // 删除文件目录
    static boolean deleteFileOrDir(String path) {
        boolean flag = false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return flag;
            }
            if (file.isDirectory()) {
                for (File one : file.listFiles()) {
                    if (one.isDirectory()) {
                        if (!deleteFileOrDir(one.getAbsolutePath())) {
                            return flag;
                        }
                    } else {
                        if (!one.delete()) {
                            return flag;
                        }
                    }
                }
            }
            flag = file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
            return flag;
        }
        return flag;
    }

    // 判断是否为已存在的文件
    static boolean isFilePath(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    // 判断是否为已存在的目录
    static boolean isDirPath(String path) {
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    // 拷贝文件
    public static void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src), 4 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(dst), 4 * 1024);
            byte[] buffer = new byte[4 * 1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null context or file throws NullPointerException. From API 24 it returns a content Uri from
     * the FileProvider under "<package>.fileprovider", and FileProvider throws if that provider is
     * not configured for the file's directory. Below API 24 it returns a plain file Uri.
     */
    static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(context.getApplicationContext(), authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    static File copyUriToFile(Uri uri, Context context) {
        if (null == uri) {
            return null;
        }
        File cacheFile = null;

        // file Uris are used in place with no copy. content Uris are copied into the external
        // cache dir; a copy that fails returns null. Any other scheme returns null.
        if (uri.getScheme().equals("file")) {
            cacheFile = new File(uri.getPath());
        } else if (uri.getScheme().equals("content")) {
            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // millis and a random 1000–2000 are joined as strings, e.g. T=5000 and 1523 give
            // "50001523.<ext>". The extension comes from the content's MIME type.
            double uniqueId = (1 + Math.random()) * 1000;
            // An unknown MIME type gives no extension, and the file name then ends in the text
            // "null".
            String fileName = System.currentTimeMillis() + "" + Math.round(uniqueId) + "." + mimeTypeMap.getExtensionFromMimeType(cr.getType(uri));
            try {
                // getExternalCacheDir may return null when external storage is unavailable. The
                // resulting exception is caught below, and null is returned.
                cacheFile = new File(context.getExternalCacheDir().getAbsolutePath(), fileName);
                InputStream is = cr.openInputStream(uri);
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(cacheFile), 4 * 1024);
                    byte[] buffer = new byte[4 * 1024];
                    int len = 0;
                    while ((len = is.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                cacheFile = null;
            }
        }
        return cacheFile;
    }

    /**
     * Uses the internal cache unless external storage is mounted or built in and
     * getExternalCacheDir returns a directory. The trailing "/" lets callers append names, e.g.
     * cache path + "audio/".
     */
    static String getCacheDirPath() {
        Activity activity = ActivityManager.getActivity();
        String cachePath = activity.getCacheDir().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = activity.getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getPath();
            }
        }
        return cachePath + "/";
    }

    // 创建目录
    static boolean createDirectory(String path) {
        boolean isSuccess = false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (file.mkdirs()) {
                    isSuccess = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return isSuccess;
        }
        return isSuccess;
    }
}
