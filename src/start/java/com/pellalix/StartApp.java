/*
 * Walks the app's start-up path in Robolectric as a runnable script, not a test with assertions.
 * It resolves the manifest's launcher intent and builds that activity, then builds each following
 * activity from the intent its predecessor started. Along the way it prints every screen's visible
 * view tree and, in native graphics mode, saves it as a PNG. The walk expects the splash to show
 * the terms dialog as the latest dialog and to start the loader once its agree button is clicked.
 * The loader must in turn start the game host.
 */
package com.pellalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellalix.channel.ChannelAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the player does, in Robolectric as its host: the launcher activity from the
 * manifest, the first-run terms dialog, agree, the loader, then the game host with its channel
 * agent. Prints what each screen shows and, under Robolectric's native graphics
 * (-Drobolectric.graphicsMode=NATIVE, not available on Linux Arm), writes a PNG of each under
 * target/screens/. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartApp {
    /**
     * Counts saved PNGs for the file prefix; it stays static across the run, so names go 01-terms,
     * 02-game.
     */
    private static int screen = 0;

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Null when the manifest has no launcher activity, which makes the next line throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Activity splash = start(launch);

        Dialog terms = ShadowDialog.getLatestDialog();
        View dialogView = terms.getWindow().getDecorView();
        System.out.println("Terms dialog:");
        print(dialogView, "  ");
        save(dialogView, "terms");

        clickText(dialogView, "同意并继续");
        // getNextStartedActivity consumes the intent the splash recorded after the click; if the
        // click started nothing it is null and start fails.
        Activity loader = start(shadowOf(splash).getNextStartedActivity());
        Activity game = start(shadowOf(loader).getNextStartedActivity());
        // A further idle lets work the host posted after setup run before its views are printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Game host: " + game.getClass().getName());
        print(game.getWindow().getDecorView(), "  ");
        save(game.getWindow().getDecorView(), "game");

        ChannelAgent agent = ChannelAgent.getInstance();
        System.out.println("Channel agent: " + agent.getClass().getName());
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent, so the script follows the app's own navigation; setup()
        // drives create through resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + cls.getSimpleName() + (activity.isFinishing() ? " (finished, moved on)" : ""));
        return activity;
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Invisible views are not printed, but their children are still visited and printed if
        // they are visible themselves.
        if (view.getVisibility() == View.VISIBLE)
            System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static boolean clickText(View view, String text) {
        // contentEquals also matches spanned text; the search is depth-first and returns the
        // result of the first matching view's click.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void save(View view, String name) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("  (no PNG: needs -Drobolectric.graphicsMode=NATIVE)");
            return;
        }
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screen, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }
}
