/*
 * Checks the in-app update flow against a local HTTP server that serves a small apk body.
 * DeviceTool.UpdateApk takes the update description as JSON text and shows a notice dialog.
 * Confirming asks for storage if needed, then shows a progress dialog while the file downloads in
 * the background into Download/updateAPK. The MD5 is then compared, and on a match the file is
 * installed through a FileProvider URI; a mismatch deletes the file and shows a toast. Because the
 * download runs off the main thread, the tests wait by polling with short sleeps and looper idles
 * rather than by a fixed delay.
 */
package com.pellalix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.pellalix.unity.unityPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {
    /**
     * The only body the server returns, so a successful download leaves exactly these bytes on
     * disk.
     */
    private static final byte[] APK = "pellalix apk".getBytes();
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private HttpServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which update() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.apk", x -> {
            x.sendResponseHeaders(200, APK.length);
            x.getResponseBody().write(APK);
            x.close();
        });
        server.start();
        activity = Robolectric.buildActivity(unityPlayerActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Sends the fixed URL, version, description and file name, plus the caller's fields, and
     * returns the dialog shown, or null when none appears. The keys are unquoted and the strings
     * single-quoted, in the lenient form org.json accepts.
     */
    private AlertDialog update(String fields) {
        DeviceTool.UpdateApk("{ApkUrl:'http://127.0.0.1:" + server.getAddress().getPort()
                + "/a.apk',ApkVersion:'2',ApkDesc:'修复',ApkName:'u.apk'," + fields + "}");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 200 × 50 ms = 10 s for the install intent, dropping any other started
     * activity along the way. Returns null on timeout.
     */
    private Intent awaitInstall() throws Exception {
        for (int i = 0; i < 200; i++) {
            Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (in != null && Intent.ACTION_VIEW.equals(in.getAction()))
                return in;
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    private File apk() {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updateAPK/u.apk");
    }

    private void assertInstall(Intent in) {
        // The file is exposed through the app's FileProvider with the APK MIME type, not as a file
        // URI.
        assertEquals("content://com.pellalix.game.fileprovider/external_files/Download/updateAPK/u.apk",
                String.valueOf(in.getData()));
        assertEquals("application/vnd.android.package-archive", in.getType());
    }

    @Test
    public void confirmAfterGrantDownloadsChecksMd5ClearsCacheAndInstalls() throws Exception {
        File junk = new File(activity.getCacheDir(), "junk");
        assertTrue(junk.createNewFile());
        // Other files and folders in the external files folder, made before and after Download/.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File ext = activity.getExternalFilesDir(null);
        assertTrue(new File(ext, "AssetBundles").mkdir() && new File(ext, "AssetBundles/ui.bundle").createNewFile());
        File download = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(download, "notes.txt").createNewFile() && new File(ext, "log.txt").createNewFile());
        // This MD5 matches the served bytes, which is why the flow below ends in an install.
        // ClearCache:true makes it empty the cache and the external files folder.
        AlertDialog notice = update("ApkMD5:'cf6e052c5e307578f39f555dfdec7a0e',ClearCache:true");
        assertEquals("修复", shadowOf(notice).getMessage().toString());
        assertEquals("发现新版本", shadowOf(notice).getTitle().toString());
        assertEquals("现在更新", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Without forceUpdate:false the notice has no visible cancel button.
        assertEquals(View.GONE, notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The result is delivered to the host by hand, under code 114. The download starts only
        // after this callback.
        activity.onRequestPermissionsResult(114, new String[]{WRITE}, new int[]{0});
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        assertInstall(awaitInstall());
        // When the download finishes, the progress dialog is at 100 and has been dismissed.
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertFalse(junk.exists());
        // The cache file and every other external file are gone, and only Download/updateAPK
        // remains. The clearing runs after the download, since notes.txt inside Download is gone
        // too.
        assertArrayEquals(new String[]{"Download"}, ext.list());
        assertArrayEquals(new String[]{"updateAPK"}, download.list());
        assertTrue(apk().exists());

        // A second notice follows; with the server gone, the apk on disk (same MD5) is installed.
        server.stop(0);
        // Gives the follow-up notice time to appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertInstall(awaitInstall());
        // The same update offered with its MD5 in capitals: the apk on disk is installed too.
        click(update("ApkMD5:'CF6E052C5E307578F39F555DFDEC7A0E'"), AlertDialog.BUTTON_POSITIVE);
        assertInstall(awaitInstall());
    }

    @Test
    public void msgTextsCancelAndWrongMd5DeletesTheApk() throws Exception {
        // With none of the extra fields, no notice is shown.
        assertNull(update(""));
        // Granted beforehand, so confirming goes straight to the download without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Msg is itself JSON text, whose fields replace the notice's title, message and buttons
        // and the download dialog's title. forceUpdate:false shows the cancel button.
        AlertDialog notice = update("ApkMD5:'00',forceUpdate:false,"
                + "Msg:'{title:\"T\",desc:\"D\",cancel:\"C\",determine:\"OK\",downloadTitle:\"DL\"}'");
        assertEquals("T", shadowOf(notice).getTitle().toString());
        assertEquals("D", shadowOf(notice).getMessage().toString());
        assertEquals("OK", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Button cancel = notice.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("C", cancel.getText().toString());
        assertEquals(View.VISIBLE, cancel.getVisibility());

        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals("DL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Waits up to 10 s for the toast that ends the download.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A wrong MD5 ends the flow with this toast ("network disconnected, please try again
        // later"), deletes the downloaded file and starts no install.
        assertEquals("网络断开，请稍候再试", ShadowToast.getTextOfLatestToast());
        assertFalse(apk().exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
