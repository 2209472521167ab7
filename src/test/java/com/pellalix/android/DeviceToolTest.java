/*
 * Checks the device helpers that the game's scripts call, each against a freshly started game
 * activity. Build, Settings, ConnectivityManager, AlarmManager, Process and VMRuntime are all
 * shadowed. Each test drives a static DeviceTool or NetWorkState call and then reads the effect
 * back from a shadow: the started intent, the scheduled alarm, the loaded URL or the listener's
 * record. The main looper is idled after any call that hands work to the UI thread, so that work
 * has run before the assertions.
 */
package com.pellalix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import com.pellalix.channelsdk.SplashActivity;
import com.pellalix.game.R;
import com.pellalix.ui.YYWebActivity;
import com.pellalix.unity.unityPlayerActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** DeviceTool and NetWorkState as the game's scripts call them on the running game host. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolTest {
    /**
     * The running game activity. Started intents, requested alarms and the external folders are
     * read back through it or its shadow.
     */
    private Activity host;

    @Before
    public void startHost() {
        // setup() takes the activity through create, start and resume, so anything it registers on
        // resume is already live when a test begins.
        host = Robolectric.buildActivity(unityPlayerActivity.class).setup().get();
        // Runs what startup posted to the main thread, so the first tool call sees a fully started
        // host.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceFacts() throws Exception {
        // getDeviceInfo returns JSON text. For the identifier keys only their presence is checked,
        // because their values depend on the environment.
        JSONObject info = new JSONObject(DeviceTool.getDeviceInfo());
        for (String key : new String[] {"oaid", "gaid", "gWidevineID", "imei1", "imei2", "meid", "imsi", "iccid", "androidID", "iphoneNumber"})
            assertTrue(key, info.has(key));
        assertEquals("Pellalix", info.getString("appName"));
        assertEquals("com.pellalix.game", info.getString("appBundleId"));
        assertEquals("1.0", info.getString("appVersionName"));
        assertEquals(1, info.getInt("appVersionCode"));
        // getVersion gives the version code as text ("1"), not the version name "1.0" that appears
        // in the info.
        assertEquals("1", DeviceTool.getVersion());
        assertFalse(info.getString("gDeviceid").isEmpty());
        // getDeviceID appends two bars to gDeviceid: an id "abc" comes back as "abc||".
        assertEquals(info.getString("gDeviceid") + "||", DeviceTool.getDeviceID());

        ShadowEnvironment.addExternalDir("sd"); // shared storage, as on a phone
        // The OBB name is built as main.<versionCode>.<package>.obb, here
        // main.1.com.pellalix.game.obb, inside the host's OBB folder.
        assertEquals(new File(host.getObbDir(), "main.1.com.pellalix.game.obb").getPath(), DeviceTool.getObbFilePath());
        // The shadow runtime reports 64-bit until setIs64Bit(false) turns that off for the next
        // call.
        assertTrue(DeviceTool.isART64());
        ShadowVMRuntime.setIs64Bit(false);
        assertFalse(DeviceTool.isART64());
    }

    // ShadowBuild's resetter restores the Build fields after each test.
    @Test
    public void isEmulatorReadsBuild() throws Exception {
        // A phone build whose fields show no emulator sign, so isEmulator must be false.
        build("Xiaomi/venus/venus:12/SKQ1.211006.001/V13.0.5.0.SKBCNXM:user/release-keys",
                "M2011K2C", "Xiaomi", "Xiaomi", "venus", "venus", "qcom");
        assertFalse(DeviceTool.isEmulator());
        // The stock emulator image's fields. isEmulator2 echoes its argument as param and names in
        // reason the field and value that matched, here PRODUCT.
        build("google/sdk_gphone64_x86_64/emu64xa:14/UE1A.230829.036/10759934:user/release-keys",
                "sdk_gphone64_x86_64", "Google", "google", "emu64xa", "sdk_gphone64_x86_64", "ranchu");
        assertTrue(DeviceTool.isEmulator());
        JSONObject result = new JSONObject(DeviceTool.isEmulator2("p"));
        assertEquals("PRODUCT=sdk_gphone64_x86_64", result.getString("reason"));
        assertEquals("p", result.getString("param"));
    }

    @Test
    public void openWebInBrowserOrWebActivity() {
        // Mode 0 hands the URL to whatever handles ACTION_VIEW, which is the external browser. The
        // title is not used on this path.
        DeviceTool.openWeb("https://example.com/a", 0, "A");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());

        // Mode 1 starts the in-app web activity, with the URL and the title carried in the intent.
        DeviceTool.openWeb("https://example.com/b", 1, "Terms");
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(YYWebActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent that openWeb started, so the extras it carries reach the
        // page.
        ActivityController<YYWebActivity> web = Robolectric.buildActivity(YYWebActivity.class, intent).setup();
        Activity page = web.get();
        assertEquals("https://example.com/b", shadowOf((WebView) page.findViewById(R.id.main_webview)).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) page.findViewById(R.id.tileText)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // A page whose certificate failed validation is cancelled.
        List<String> answers = new ArrayList<>();
        WebView view = page.findViewById(R.id.main_webview);
        // A null SslError is passed: the client's answer must not depend on the error's details,
        // and it must call cancel and never proceed.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        }, null);
        assertEquals(Arrays.asList("cancel"), answers);
        // The close button in the title bar finishes the page. The controller is then wound down
        // so the activity is not left running.
        page.findViewById(R.id.bar_close).performClick();
        assertTrue(page.isFinishing());
        web.pause().stop().destroy();
    }

    @Test
    public void restartSetsAlarmForLauncher() {
        // The restart is scheduled on the main thread, and idling lets it run before the alarm is
        // read.
        DeviceTool.restartApplication();
        ShadowLooper.idleMainLooper();
        // The next alarm's PendingIntent must open SplashActivity, the launcher screen, so the app
        // comes back at its start.
        PendingIntent restart = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(restart).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
        // The current activity is finished before the process is killed.
        assertTrue(host.isFinishing());
        // ShadowProcess.killProcess only records the pid; the test JVM lives on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void networkStateHeard() {
        // Records only the key for each report. The key is 2 for Wi-Fi, 1 for mobile and 0 for no
        // active network.
        List<Integer> heard = new ArrayList<>();
        // On Android CONNECTIVITY_ACTION is sticky, so the receiver registered on resume hears the
        // current state at once; Robolectric delivers nothing on registration, so send it here.
        network(ConnectivityManager.TYPE_WIFI);
        // getNetworkAccessibility reads the active network, which is Wi-Fi at this point.
        assertTrue(DeviceTool.getNetworkAccessibility());
        // Registering replays the last state heard, so the listener gets 2 at once, without
        // waiting for a new broadcast.
        NetWorkState.setListener((key, type) -> heard.add(key));
        assertEquals(Arrays.asList(2), heard);
        network(ConnectivityManager.TYPE_MOBILE);
        // -1 clears the active network, which is reported as 0 and makes getNetworkAccessibility
        // false.
        network(-1);
        assertEquals(Arrays.asList(2, 1, 0), heard);
        assertFalse(DeviceTool.getNetworkAccessibility());
    }

    @Test
    public void brightness() throws Exception {
        // With no brightness setting stored, 0 is returned instead of an error.
        assertEquals(0f, DeviceTool.getUserScreenBrightness(), 0f); // no setting
        Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // The setting runs 0 to 255, and the result is the stored value over 255: 51 / 255 = 0.2.
        assertEquals(0.2f, DeviceTool.getUserScreenBrightness(), 1e-6f);
        // The call is made from a worker thread, as the game's scripts do. Idling afterwards runs
        // whatever it handed to the main thread before the window brightness is read.
        Thread game = new Thread(() -> DeviceTool.setScreenBrightness(0.3f));
        game.start();
        game.join();
        ShadowLooper.idleMainLooper();
        assertEquals(0.3f, DeviceTool.getScreenBrightness(), 0f);
    }

    // Robolectric's window session puts no DisplayCutout in the window insets (ShadowDisplay's
    // setDisplayCutout reaches only Display.getCutout()), so only the no-notch path is tested.
    @Test
    public void noNotch() {
        // With no cutout in the insets, the height is 0 and the info is an empty string.
        assertEquals(0f, DeviceTool.getNotchScreenHeight(), 0f);
        assertEquals("", DeviceTool.getNotchScreenInfo());
    }

    /**
     * Sets the active network to a connected one of the given type, or to none when type is
     * negative. It then broadcasts the change and idles, so the receiver has run when this
     * returns.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the seven Build fields that the emulator checks read, so each call fully replaces the
     * previous device.
     */
    private static void build(String fingerprint, String model, String maker, String brand, String device, String product, String hardware) {
        ShadowBuild.setFingerprint(fingerprint);
        ShadowBuild.setModel(model);
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setDevice(device);
        ShadowBuild.setProduct(product);
        ShadowBuild.setHardware(hardware);
    }
}
