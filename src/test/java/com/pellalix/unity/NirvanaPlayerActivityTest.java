/*
 * Tests NirvanaPlayerActivity, which fetches a zip of native libraries from the first CDN in the
 * unity_cdn_url meta-data that serves it, checks and unpacks it into LoaderUtils.getOsDir(), then
 * starts unityPlayerActivity. setUp builds a zip holding one library and a soConfig that maps its
 * name to its MD5. A local HttpServer serves that zip, a 404 and a body that is not a zip, and
 * records each requested path in hits. startLoader sets the CDN list, clears the loader's static
 * slot and launches a loader. await then pumps the main looper until the game starts or the
 * loading text changes.
 */
package com.pellalix.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.loadunity.ui.weight.TextProgressBar;
import com.pellalix.game.R;
import com.sun.net.httpserver.HttpServer;

import loader.support.LoaderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The loader downloads, checks and unpacks the native libraries from its CDNs (a local server). */
@RunWith(RobolectricTestRunner.class)
public class NirvanaPlayerActivityTest {
    /**
     * The bar text during loading; await treats any other text as the end of loading.
     */
    private static final String LOADING = "正在加载资源（首次加载请耐心等待）";
    /**
     * Appended to each CDN base; after unpacking this zip, the test expects soBaseVer to read
     * 1.0.0.
     */
    private static final String ZIP = "/os-arm64-1.0.0.zip";
    private final byte[] lib = "native library".getBytes();
    /**
     * Server threads append to this list while the test thread reads it.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // BigInteger.toString(16) gives lower-case hex and drops leading zeros. The later check
        // with 32 capital digits shows that the loader also accepts the padded upper-case form.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(lib)).toString(16);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("libmain.so"));
            out.write(lib);
            out.putNextEntry(new ZipEntry("soConfig"));
            out.write(("{\"libmain.so\":\"" + md5 + "\"}").getBytes());
        }
        // Port 0 takes any free port; cdn() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so a request for /good plus ZIP is served here.
        serve("/good/", 200, zip.toByteArray());
        serve("/bad/", 404, "missing".getBytes());
        serve("/junk/", 200, "not a zip".getBytes());
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        resetLoader();
        metaData().remove("unity_cdn_url");
    }

    @Test
    public void downloadsFromSecondCdnThenStartsFromCache() throws Exception {
        // /bad answers 404, so the loader moves on to /good.
        NirvanaPlayerActivity loader = startLoader(cdn("/bad") + "," + cdn("/good"));
        TextProgressBar bar = bar(loader);
        assertEquals(LOADING, bar.getText());
        Intent game = await(loader, bar);
        assertEquals(unityPlayerActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(100, bar.getProgress());
        assertEquals(Arrays.asList("/bad" + ZIP, "/good" + ZIP), hits);
        File dir = LoaderUtils.getOsDir();
        assertArrayEquals(lib, Files.readAllBytes(new File(dir, "libmain.so").toPath()));
        assertEquals("1.0.0", LoaderUtils.readFileText(dir + "/soBaseVer", null));
        // The downloaded zip is deleted once unpacked.
        assertFalse(new File(dir, ZIP).exists());

        // The cache matches soConfig and soBaseVer: the game starts at once, nothing is fetched.
        loader = startLoader(cdn("/good"));
        // The cache is valid, so the game starts during setup and the hit count stays 2.
        assertNotNull(shadowOf(loader).getNextStartedActivity());
        assertEquals(2, hits.size());

        // A library whose MD5 begins with 0, recorded in 32 capital digits: still the cache.
        Files.write(new File(dir, "libmain.so").toPath(), "native library 27".getBytes());
        LoaderUtils.writeFileText(dir + "/soConfig", "{\"libmain.so\":\"0099BA89794D042AF35C6A74DC70863E\"}");
        assertNotNull(shadowOf(startLoader(cdn("/good"))).getNextStartedActivity());
        assertEquals(2, hits.size());

        // A library off its MD5, then an older soBaseVer: each is fetched again.
        Files.write(new File(dir, "libmain.so").toPath(), "x".getBytes());
        loader = startLoader(cdn("/good"));
        assertNotNull(await(loader, bar(loader)));
        LoaderUtils.writeFileText(dir + "/soBaseVer", "0.9.0");
        loader = startLoader(cdn("/good"));
        assertNotNull(await(loader, bar(loader)));
        assertEquals(4, hits.size());
    }

    @Test
    public void failedDownloadOrUnzipShowsMessageAndDoesNotStartGame() throws Exception {
        // The port is bound and then freed, so nothing listens on it and the second CDN refuses
        // the connection without adding to hits.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        metaData().putString("unity_cdn_url", cdn("/bad") + ",http://127.0.0.1:" + closed);
        // The controller is kept so that the failed loader can be destroyed later.
        ActivityController<NirvanaPlayerActivity> failed = Robolectric.buildActivity(NirvanaPlayerActivity.class).setup();
        NirvanaPlayerActivity loader = failed.get();
        TextProgressBar bar = bar(loader);
        assertNull(await(loader, bar));
        assertEquals("网络异常，资源下载失败，请检查网络后重试", bar.getText());
        assertEquals(Arrays.asList("/bad" + ZIP), hits);

        // The player leaves the failed loader; a new launch in the same process loads again.
        failed.pause().stop().destroy();
        metaData().putString("unity_cdn_url", cdn("/junk"));
        loader = Robolectric.buildActivity(NirvanaPlayerActivity.class).setup().get();
        assertFalse(loader.isFinishing());
        bar = bar(loader);
        assertNull(await(loader, bar));
        assertEquals("资源解压失败", bar.getText());
        // A failed unpack records no version.
        assertFalse(new File(LoaderUtils.getOsDir(), "soBaseVer").exists());
    }

    /**
     * Records each request's path, then answers with the given status and body.
     */
    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String cdn(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The app's manifest meta-data, as the loader reads it through the package manager. */
    private static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // A fresh bundle is attached when there is none, so later puts persist on the application
        // info.
        if (info.metaData == null) info.metaData = new Bundle();
        return info.metaData;
    }

    private static NirvanaPlayerActivity startLoader(String cdnList) throws Exception {
        metaData().putString("unity_cdn_url", cdnList);
        // Earlier loaders were never destroyed, so the slot must be cleared before a new one is
        // built.
        resetLoader();
        return Robolectric.buildActivity(NirvanaPlayerActivity.class).setup().get();
    }

    // The loader keeps the running loader in a private static until it starts the game or is
    // destroyed, and finishes any other one at once (one loader at a time). The loaders here are
    // left undestroyed, so each fresh start clears it.
    private static void resetLoader() throws Exception {
        Field current = NirvanaPlayerActivity.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        current.set(null, null);
    }

    private static TextProgressBar bar(NirvanaPlayerActivity loader) {
        return loader.findViewById(R.id.unity_loading_view_tpb);
    }

    /** The game's start intent, or null once the loading text changed (or after 10 s). */
    private static Intent await(NirvanaPlayerActivity loader, TextProgressBar bar) throws Exception {
        // 200 polls of 50 ms each give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            // The paused looper runs nothing by itself, so the loader's main-thread work runs only
            // here.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(loader).getNextStartedActivity();
            if (next != null || !LOADING.equals(bar.getText())) return next;
            Thread.sleep(50);
        }
        return null;
    }
}
