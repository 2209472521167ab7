/*
 * Checks the game-facing helpers on a running game host: the in-page web overlay, the clipboard,
 * audio recording, scheduled local notifications, toasts and dialogs, and the request codes the
 * config reserves for these tools. Each test builds its own host, calls a static tool and then
 * checks its effect through Robolectric shadows: the view tree, the clipboard, the requested
 * permission, the alarm queue, the notification manager or the latest dialog. Listeners that may
 * be called from another thread report into a blocking queue, which is polled with a timeout.
 */
package com.pellalix.android;

import static android.Manifest.permission.RECORD_AUDIO;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pellalix.config.YYConfig;
import com.pellalix.unity.unityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The tools the game's scripts call, on a running game host. */
@RunWith(RobolectricTestRunner.class)
public class GameToolsTest {

    /**
     * Starts a game activity and runs the work it posted, so the tools find a host that is fully
     * started.
     */
    private static Activity host() {
        Activity activity = Robolectric.buildActivity(unityPlayerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Delivers a Back key-down and returns whether the activity consumed it. Idling afterwards
     * lets any overlay removal posted by the press take place before the caller checks.
     */
    private static boolean back(Activity activity) {
        boolean consumed = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        return consumed;
    }

    // Legacy graphics measures "X" as 1 px at any text size, so only a screen under 39 px lets the
    // close button's font-sizing loop end.
    @Test
    @Config(qualifiers = "w30dp-h30dp")
    public void webOverlayLoadsGoesBackThenClosesOnBack() {
        Activity activity = host();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is counted against this baseline, since the host's own content views are
        // already present.
        int views = content.getChildCount();
        GameWebView.open("https://example.com/a");
        GameWebView.open("https://example.com/b");
        // open posts its work, so nothing is added to the content until the looper runs.
        ShadowLooper.idleMainLooper();
        // a second open replaces the first overlay
        assertEquals(views + 1, content.getChildCount());
        // The overlay is added after the host's own views, so it sits at index views, with the
        // WebView as its first child.
        ViewGroup overlay = (ViewGroup) content.getChildAt(views);
        WebView web = (WebView) overlay.getChildAt(0);
        assertEquals("https://example.com/b", shadowOf(web).getLastLoadedUrl());
        assertTrue(GameWebView.isopen);
        // the shadow WebView keeps no history of its own: record the two pages as loaded
        shadowOf(web).pushEntryToHistory("https://example.com/b");

        // a link in the page loads in the overlay, with the page as Referer
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/c"));
        assertEquals("https://example.com/c", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.com/b", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        shadowOf(web).pushEntryToHistory("https://example.com/c");

        // Two entries are now recorded, so the first Back steps back one page and leaves the
        // overlay open.
        assertTrue(back(activity));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(GameWebView.isopen);
        // With one entry left there is nowhere to go back to, so this Back closes the overlay,
        // detaches it and clears isopen.
        assertTrue(back(activity));
        assertFalse(GameWebView.isopen);
        assertNull(overlay.getParent());
        assertEquals(views, content.getChildCount());
    }

    @Test
    public void clipboardRoundTripAndClipWithoutText() {
        Activity activity = host();
        ClipboardTool.copyTextToClipboard("code-42");
        // Copying null leaves the clipboard as it was, so the earlier text is still read back.
        ClipboardTool.copyTextToClipboard(null);
        assertEquals("code-42", ClipboardTool.getTextClipboard());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // A clip holding only a URI has no text to give, and getTextClipboard turns that into ""
        // rather than null.
        clipboard.setPrimaryClip(new ClipData("u", new String[]{"text/uri-list"}, new ClipData.Item(Uri.parse("content://x/1"))));
        assertEquals("", ClipboardTool.getTextClipboard());
    }

    @Test
    public void audioRecorderAsksPermissionThenRecords() throws Exception {
        Activity activity = host();
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // Each report is recorded as "action info". The actions are -1 for denied, -2 for nothing
        // to stop, 0 for started and 1 for stopped with the file path.
        AudioRecorder.setListener((ok, action, info) -> heard.add(action + " " + info));
        shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
        // Without the permission, start returns false, asks for RECORD_AUDIO under code 1150 and
        // reports -1.
        assertFalse(AudioRecorder.start());
        assertEquals(1150, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(heard.poll().startsWith("-1 "));

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(AudioRecorder.start());
        // stop returns the recording's path, an AMR file in an audio folder that start created. A
        // second stop has nothing running and returns "".
        String path = AudioRecorder.stop();
        assertTrue(path, path.endsWith("/audio/record.amr") && new File(path).getParentFile().isDirectory());
        assertEquals("", AudioRecorder.stop());

        // Stopping before any start reports -2 with the message "recording not started".
        AudioRecorder.stopRecorder();
        assertEquals("-2 未开始录音", heard.poll());
        assertTrue(AudioRecorder.startRecorder());
        // startRecorder and stopRecorder report through the listener, so the queue is polled with
        // a timeout. The stopped report carries the same path that stop returned.
        assertEquals("0 开始录音成功", heard.poll(10, SECONDS));
        AudioRecorder.stopRecorder();
        assertEquals("1 " + path, heard.poll(10, SECONDS));
    }

    @Test
    public void notificationAlarmPostsThroughPushServiceAndCancels() {
        Activity activity = host();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // One hour ahead (3,600,000 ms), so the alarm is still in the future when it is read.
        long at = System.currentTimeMillis() + 3_600_000;
        LocalNotification.SetNotification(7, at, "Title", "Text", "Ticker");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);

        // Runs the service with the intent the alarm would deliver, which posts the notification
        // under the id given to SetNotification.
        Robolectric.buildService(PushService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", posted.tickerText.toString());

        // Cancelling by id removes the pending alarm.
        LocalNotification.CancelNotification(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The start lies 10 s in the past and the interval is 3 s, so the first trigger must be a
        // later point on that grid. For example start + 12,000 = now + 2,000 is the first multiple
        // of the interval that is not in the past.
        long now = System.currentTimeMillis(), start = now - 10_000, interval = 3_000;
        LocalNotification.SetRepeatingNotification(8, start, interval, "T", "M", "K");
        alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= now);
        assertEquals(0, (alarm.triggerAtTime - start) % interval);
        assertEquals(interval, alarm.interval);
        LocalNotification.CancelAllNotifications(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void toastDialogAndConfirmCallTheTappedListener() {
        host();
        DialogManager.showMessage("hello");
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        List<String> taps = new ArrayList<>();
        // The runnable passed for a button runs only when that button is tapped, and the taps are
        // recorded in order.
        DialogManager.showMessage("T", "C", "OK", () -> taps.add("ok"));
        tap(AlertDialog.BUTTON_POSITIVE);
        DialogManager.showConfirm("T", "C", "Yes", () -> taps.add("yes"), "No", () -> taps.add("no"));
        tap(AlertDialog.BUTTON_NEGATIVE);
        DialogManager.showConfirm("T", "C", "Yes", () -> taps.add("yes"), "No", () -> taps.add("no"));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ok", "no", "yes"), taps);
    }

    /**
     * Clicks the given button on the newest dialog, then idles so its listener has run before the
     * next step.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configRecognisesTheToolsRequestCodes() {
        // 1150 is the audio recorder's permission code, and 1352 is the one PickerTest cancels.
        // Each range must be recognised whole.
        for (int code : new int[]{1150, 1151, 1152, 1153, 1154})
            assertTrue(YYConfig.isGPermissions(code));
        for (int code : new int[]{1350, 1351, 1352})
            assertTrue(YYConfig.isGActivityResult(code));
        // 114, the code the update flow is answered with in UpdateApkTest, belongs to neither
        // range.
        assertFalse(YYConfig.isGPermissions(114));
        assertFalse(YYConfig.isGActivityResult(114));
    }
}
