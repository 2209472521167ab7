/*
 * Checks the avatar picker and the gallery helpers on a game host, with the system's permission
 * screen, gallery, camera and crop app all played by the test. Each pick is a chain of activities
 * started for a result. The test answers each one through the activity's shadow and reads what was
 * started next, until the listener gets its big and small paths, or nulls on denial, cancel, a
 * second request or an unreadable image. host() must run first in each test: it resets storage and
 * the FileProvider cache, denies both permissions so every flow begins by asking, and registers an
 * app that answers the crop action.
 */
package com.pellalix.android;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.pellalix.unity.unityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The avatar (ImagePicker) and the gallery (ImageTool) on the game host. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Set by host() and used by answer and reply, so those helpers work only after host() has run.
     */
    private Activity act;
    /**
     * Each listener call appends two entries, big then small, so every finished pick adds two to
     * the size.
     */
    private final List<String> picks = new ArrayList<>();
    private final ImagePickListener listener = (big, small) -> { picks.add(big); picks.add(small); };

    // A pick left pending (a failed test) must not block the next test: the crop's code cancels it.
    @After
    public void cancelPending() {
        ActivityManager.onActivityResult(1352, RESULT_CANCELED, null);
    }

    private Activity host() throws Exception {
        // On a device the public folders lie under external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches its roots statically, but each test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Both permissions start out denied, so every flow has to ask for them first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(unityPlayerActivity.class).setup().get();
        ComponentName crop = new ComponentName("com.crop", "com.crop.Crop");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(crop, filter);
        return act;
    }

    /** Answers the permission screen just started as the user would; returns what starts next. */
    private IntentForResult answer(String permission, boolean granted) {
        // The screen must ask for exactly the one permission named. A pair of permissions, or a
        // different one, fails here.
        String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{permission}, asked);
        // Granting at app level makes later permission checks agree with the answer sent back.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The permission screen's reply carries the names and results, 0 for granted and -1 for
        // denied, in the extras the host reads.
        return reply(shadowOf(act).getNextStartedActivityForResult(), RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
    }

    // Robolectric's legacy graphics write a real JPEG of the bitmap's size and decode sizes from the file header.
    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates the folder first, since a gallery or crop output path may point into one that
        // does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private IntentForResult reply(IntentForResult started, int result, Intent data) {
        // Delivers the result for the given started intent. It returns the next started activity
        // without removing it, or null if the result started nothing.
        shadowOf(act).receiveResult(started.intent, result, data);
        return shadowOf(act).peekNextStartedActivityForResult();
    }

    private static String size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so the size comes back without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void pickFromPhotoCropsToBigAndSmallJpegs() throws Exception {
        host();
        // Asks for a 300 px big and a 60 px small avatar.
        ImagePicker.pickFromPhoto(300, 60, listener);
        IntentForResult pick = answer(WRITE_EXTERNAL_STORAGE, true);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A second pick while the first waits is refused at once with two nulls, while the first
        // pick goes on.
        ImagePicker.pickFromPhoto(300, 60, listener); // a second request while one is pending
        assertEquals(2, picks.size());
        assertNull(picks.get(0));

        File photo = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "p.jpg"), 400, 300);
        IntentForResult crop = reply(pick, RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked file is passed to the crop app through the app's FileProvider, as a content
        // URI, rather than as a file path.
        assertEquals("com.pellalix.game.fileprovider", crop.intent.getData().getAuthority());
        assertTrue(crop.intent.getData().getPath().endsWith("/DCIM/p.jpg"));
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop comes back at 150 x 150, yet the results are 300 x 300 and 60 x 60: both are
        // scaled to the requested sizes, not to the crop's size.
        jpeg(new File(out.getPath()), 150, 150); // the crop app writes its output, smaller than asked
        reply(crop, RESULT_OK, new Intent());
        assertEquals(4, picks.size());
        assertEquals("300x300", size(picks.get(2)));
        assertEquals("60x60", size(picks.get(3)));
        assertTrue(picks.get(2).endsWith("avatar_big.jpg") && picks.get(3).endsWith("avatar_small.jpg"));
    }

    @Test
    public void pickedImageThatCannotBeReadGivesNullsAndNoCrop() throws Exception {
        host();
        // Granted beforehand, so the first activity started for a result is the gallery, not the
        // permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ImagePicker.pickFromPhoto(300, 60, listener);
        Uri photo = Uri.parse("content://com.gallery/images/7");
        shadowOf(act.getContentResolver()).registerInputStream(photo, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("read error"); }
        });
        // An image that cannot be read ends the pick with nulls, and no crop is started.
        assertNull(reply(shadowOf(act).getNextStartedActivityForResult(), RESULT_OK, new Intent().setData(photo)));
        assertEquals(Arrays.asList(null, null), picks);
    }

    @Test
    public void pickFromCameraDenialAndCancelGiveNulls() throws Exception {
        host();
        ImagePicker.pickFromCamera(300, 60, listener);
        // Refusing the camera ends the pick with nulls before storage is asked for.
        answer(CAMERA, false);
        assertEquals(2, picks.size());
        assertNull(picks.get(0));

        ImagePicker.pickFromCamera(300, 60, listener);
        answer(CAMERA, true);
        // The camera needs storage too, and is started only after both grants.
        IntentForResult capture = answer(WRITE_EXTERNAL_STORAGE, true);
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pellalix.game.fileprovider", out.getAuthority());
        // The camera returns no data, so the crop is given the output URI handed to the camera.
        IntentForResult crop = reply(capture, RESULT_OK, null);
        assertEquals(out, crop.intent.getData());
        // Cancelling the crop ends the pick with two nulls.
        reply(crop, RESULT_CANCELED, null);
        assertEquals(4, picks.size());
        assertNull(picks.get(2));
        assertNull(picks.get(3));
    }

    @Test
    public void addToPhotoSavesImagesUnderDcim() throws Exception {
        host();
        boolean[] ok = new boolean[2];
        // The copy keeps the file name and the 50 x 40 size, and the listener's first argument
        // reports success.
        ImageTool.addToPhoto(jpeg(new File(act.getCacheDir(), "shot.jpg"), 50, 40).getPath(), (s, m) -> ok[0] = s);
        assertTrue(ok[0]);
        assertEquals("50x40", size(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/shot.jpg"));

        // Legacy graphics decode any bytes (a text file too) as a 100x100 bitmap, so a missing file stands for one that can't be decoded.
        ImageTool.addToPhoto(new File(act.getCacheDir(), "none.jpg").getPath(), (s, m) -> ok[1] = !s);
        assertTrue(ok[1]);
    }

    @Test
    public void requestPhotoPurviewAsksAndReportsTheAnswer() throws Exception {
        host();
        List<Boolean> got = new ArrayList<>();
        // The permission was denied in host(), so the check starts false.
        assertFalse(ImageTool.isPhotoPurview());
        ImageTool.requestPhotoPurview((s, m) -> got.add(s));
        // The listener waits for the user's answer and is not called before it.
        assertTrue(got.isEmpty());
        answer(WRITE_EXTERNAL_STORAGE, false);
        // A null listener keeps the one given earlier: the grant here and the immediate answer of
        // the next call both reach got.
        ImageTool.requestPhotoPurview(null);
        answer(WRITE_EXTERNAL_STORAGE, true);
        assertTrue(ImageTool.isPhotoPurview());
        // Already granted, so the answer true comes at once, with no permission screen.
        ImageTool.requestPhotoPurview(null);
        assertEquals(List.of(false, true, true), got);
    }
}
