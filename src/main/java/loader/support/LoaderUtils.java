package loader.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers for the loader: manifest config, asset and file text, unzip and the private folder that
 * holds the downloaded libraries. Call {@link #init(Activity)} before the others.
 */
public final class LoaderUtils {
    private static Context context;

    private LoaderUtils() {
    }

    /**
     * Keeps the application context (or the activity itself when it has none) for the other
     * helpers.
     */
    public static void init(Activity activity) {
        if (activity == null) {
            return;
        }
        Context app = activity.getApplicationContext();
        context = app != null ? app : activity;
    }

    /**
     * The context kept by {@link #init(Activity)}, or null before init.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * The application's manifest meta-data value for key (via toString), or def when absent.
     */
    public static String getConfigValue(String key, String def) {
        if (context == null || key == null) {
            return def;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return def;
            }
            Object value = metaData.get(key);
            return value == null ? def : value.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * The whole text of an asset (UTF-8, trimmed), or def when it is missing or unreadable.
     */
    public static String readAssetText(String path, String def) {
        if (context == null || path == null) {
            return def;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return readAll(in).trim();
        } catch (Exception e) {
            return def;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The whole text of a file (UTF-8), or def when it is missing or unreadable.
     */
    public static String readFileText(String path, String def) {
        if (path == null) {
            return def;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return def;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (Exception e) {
            return def;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes text (UTF-8) to path, replacing it and creating parent folders. True on success.
     */
    public static boolean writeFileText(String path, String text) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Deletes the file at path. True if it was deleted.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Extracts every entry of the zip under destDir. True only when all entries were written;
     * false for a missing or corrupt zip or any write error.
     */
    public static boolean unzip(String zipPath, String destDir) {
        if (zipPath == null || destDir == null || !new File(zipPath).isFile()) {
            return false;
        }
        ZipFile zip = null;
        try {
            File dest = new File(destDir);
            zip = new ZipFile(zipPath);
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = zip.getInputStream(entry);
                    out = new FileOutputStream(target);
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(zip);
        }
    }

    /**
     * The app-private folder that holds the libraries (created if needed).
     */
    public static File getOsDir() {
        if (context == null) {
            throw new IllegalStateException("LoaderUtils.init has not been called");
        }
        return context.getDir("unityso", Context.MODE_PRIVATE);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
