package loader.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one archive into a folder on a background thread, reporting progress (0-100, an
 * Integer in Message.obj) to a handler and the result to a callback on the main thread.
 */
public class ZipDownloader {
    /** Code given to the callback when the download fails with an exception. */
    public static final int CODE_ERROR = -1;

    private static final int TIMEOUT_MS = 15000;

    /**
     * Receives the result on the main thread: code 200 and the saved file's path on success,
     * otherwise the HTTP status or {@link #CODE_ERROR}, a message for the player and null.
     */
    public interface Callback {
        void onResult(int code, String message, String zipSavePath);
    }

    private final String url;
    private final String saveDir;
    private final Handler progressHandler;
    private final Callback callback;

    public ZipDownloader(String url, String saveDir, Handler progressHandler, Callback callback) {
        this.url = url;
        this.saveDir = saveDir;
        this.progressHandler = progressHandler;
        this.callback = callback;
    }

    /**
     * Starts the download on a new background thread.
     */
    public void start() {
        Thread thread = new Thread(this::download, "ZipDownloader");
        thread.start();
    }

    private void download() {
        HttpURLConnection connection = null;
        File saveFile = null;
        try {
            URL target = new URL(url);
            File dir = new File(saveDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + saveDir);
            }
            saveFile = new File(dir, fileName(target));

            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.connect();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                finish(status, "资源下载失败(" + status + ")，请检查网络后重试", null);
                return;
            }

            long total = connection.getContentLength();
            sendProgress(0);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(saveFile);
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        int progress = (int) Math.min(100, done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            sendProgress(progress);
                        }
                    }
                }
                out.flush();
                if (lastProgress != 100) {
                    sendProgress(100);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    out.close();
                }
            }
            finish(HttpURLConnection.HTTP_OK, "", saveFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            if (saveFile != null && saveFile.exists()) {
                saveFile.delete();
            }
            finish(CODE_ERROR, "网络异常，资源下载失败，请检查网络后重试", null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The last segment of the URL path without the query, e.g. "os-arm64-1.0.0.zip". */
    private static String fileName(URL target) {
        String path = target.getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download.zip" : name;
    }

    private void sendProgress(int progress) {
        if (progressHandler == null) {
            return;
        }
        Message msg = progressHandler.obtainMessage();
        msg.obj = Integer.valueOf(progress);
        progressHandler.sendMessage(msg);
    }

    private void finish(final int code, final String message, final String zipSavePath) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(code, message, zipSavePath));
    }
}
