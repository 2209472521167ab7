/*
 * Robolectric tests of the launch path: the splash activity's terms dialog and its stored answer,
 * and the links in the terms text. They also cover the loader that leads to the game host, and the
 * host's forwarding of callbacks to ActivityManager listeners. Navigation is followed by taking
 * each activity's next started intent with assertStarted and building the named activity from it.
 * The agreement is kept as a boolean in the SharedPreferences file that prefs() opens.
 */
package com.pellalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.DefaultActivityListener;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.channelsdk.MainAgent;
import com.pellalix.channelsdk.SplashActivity;
import com.pellalix.channelsdk.ui.QMUITouchableSpan;
import com.pellalix.ui.YYWebActivity;
import com.pellalix.unity.NirvanaPlayerActivity;
import com.pellalix.unity.SplashManager;
import com.pellalix.unity.unityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The terms gate, the terms pages and the game host. */
@RunWith(RobolectricTestRunner.class)
public class GateAndHostTest {

    @Test
    public void firstRunAsksTermsThenAgreeIsStoredAndLaterStartSkipsDialog() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, "用户隐私政策提示", false));
        assertNotNull(find(root, "不同意", false));
        // Until the user answers, the splash starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Agreeing dismisses the dialog, stores the flag and starts the loader.
        find(root, "同意并继续", false).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("yyUserAgreementResult", false));
        assertStarted(splash, NirvanaPlayerActivity.class);

        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the flag stored no new dialog appears, so the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertStarted(again, NirvanaPlayerActivity.class);
    }

    @Test
    public void termsLinksOpenTheirPagesInWebActivity() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Partial match, because the link text sits inside a longer paragraph.
        TextView text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "《隐私政策》", true);
        Spanned spanned = (Spanned) text.getText();
        for (String[] link : new String[][] {{"《隐私政策》", "/19.html"}, {"《用户协议》", "/20.html"}}) {
            int at = spanned.toString().indexOf(link[0]);
            // The span is found by the link text's position; exactly one touchable span must cover
            // it.
            QMUITouchableSpan[] spans = spanned.getSpans(at, at + link[0].length(), QMUITouchableSpan.class);
            assertEquals(1, spans.length);
            spans[0].onClick(text);
            // The url doubles as the failure message, so a wrong page shows what was opened.
            assertTrue(YYWebActivity.startUrl, YYWebActivity.startUrl.endsWith(link[1]));
            Activity web = Robolectric.buildActivity(YYWebActivity.class,
                    assertStarted(splash, YYWebActivity.class)).setup().get();
            // The id is looked up by name; if it changes, getIdentifier gives 0 and findViewById
            // gives null.
            WebView webView = web.findViewById(web.getResources().getIdentifier("main_webview", "id", web.getPackageName()));
            assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(link[1]));
        }
    }

    @Test
    public void agreedStartLeadsThroughLoaderToGameHostWithPlayerAndSplash() {
        // Stored up front, so the splash skips the dialog and starts the loader at once.
        prefs().edit().putBoolean("yyUserAgreementResult", true).commit();
        // Splash state is process-wide: clear what an earlier test's host may have left.
        SplashManager.getInstance().hideSplash();
        // Runs any delayed work the hide posted before the first launch.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // twice: a later launch in the same process must reach the game again
        for (int i = 0; i < 2; i++) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity loader = Robolectric.buildActivity(NirvanaPlayerActivity.class,
                    assertStarted(splash, NirvanaPlayerActivity.class)).setup().get();
            Activity host = Robolectric.buildActivity(unityPlayerActivity.class,
                    assertStarted(loader, unityPlayerActivity.class)).setup().get();

            // The host registers itself and the player with ActivityManager; the player is the
            // content root and holds a splash ImageView.
            UnityPlayer player = ActivityManager.getUnityPlayer();
            assertSame(host, ActivityManager.getActivity());
            assertSame(player, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
            assertTrue(ChannelAgent.getInstance() instanceof MainAgent);
            assertTrue(player.getChildAt(0) instanceof ImageView);
            // Seven seconds of looper time are enough for the splash image to be removed from the
            // player.
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            assertEquals(0, player.getChildCount());
        }
    }

    @Test
    public void hostPassesLifecycleResultsPermissionsAndKeysToListeners() {
        final List<String> seen = new ArrayList<>();
        ActivityManager.registerListener(new DefaultActivityListener() {
            // Registered first; returning true for F1 consumes that key.
            @Override public boolean onKeyDown(int key, KeyEvent e) { return key == KeyEvent.KEYCODE_F1; }
        });
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override public void onCreate(Bundle b) { seen.add("create"); }
            @Override public void onResume() { seen.add("resume"); }
            @Override public void onPause() { seen.add("pause"); }
            @Override public void onStop() { seen.add("stop"); }
            @Override public void onDestroy() { seen.add("destroy"); }
            @Override public void onActivityResult(int req, int res, Intent data) {
                seen.add("result " + req + " " + res + " " + data);
            }
            @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
                seen.add("perm " + req + " " + Arrays.toString(p) + Arrays.toString(r));
            }
            @Override public boolean onKeyDown(int key, KeyEvent e) { seen.add("key " + key); return false; }
        });
        ActivityController<unityPlayerActivity> c = Robolectric.buildActivity(unityPlayerActivity.class).setup();
        unityPlayerActivity host = c.get();
        UnityPlayer player = ActivityManager.getUnityPlayer();
        c.pause();
        // Pause and resume of the host reach the player.
        assertTrue(player.isPaused());
        c.resume();
        assertFalse(player.isPaused());

        // The result returns to the host through receiveResult, and the listener sees it with
        // request 4711 and RESULT_OK, which is -1.
        host.startActivityForResult(new Intent(host, YYWebActivity.class), 4711);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent("r"));
        host.onRequestPermissionsResult(4712, new String[] {"p"}, new int[] {-1});
        // The expected list has no F1 entry: once the listener registered first returns true, the
        // second is not asked.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        host.onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        c.stop().destroy();
        // onStart is not overridden here, so nothing is recorded for it between create and resume.
        assertEquals(Arrays.asList("create", "resume", "pause", "resume", "result 4711 -1 Intent { act=r }",
                "perm 4712 [p][-1]", "key " + KeyEvent.KEYCODE_F2, "stop", "destroy"), seen);
    }

    private static android.content.SharedPreferences prefs() {
        // The file and the key share the name yyUserAgreementResult.
        return RuntimeEnvironment.getApplication().getSharedPreferences("yyUserAgreementResult", 0);
    }

    private static Intent assertStarted(Activity from, Class<?> cls) {
        // Each call consumes one recorded intent, so a second call sees the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static TextView find(View v, String text, boolean part) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // part picks a substring or an exact match; the search is depth-first and returns the
        // first hit, or null if none.
        if (part ? s.contains(text) : s.equals(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text, part);
                if (t != null) return t;
            }
        return null;
    }
}
