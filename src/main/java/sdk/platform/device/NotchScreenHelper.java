/*
 * Exposes the window's display cutout as rects or as JSON. hasNotch and getNotchInfo both rely on
 * getNotchRects. That method follows the decor view, the root window insets and the DisplayCutout,
 * and copies the bounding rects into a new list on each call. Every failure or missing link yields
 * an empty list, so hasNotch answers false and getNotchInfo gives {"count":0,"rects":[]}.
 */
package sdk.platform.device;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sdk.core.util.LogHelper;

/**
 * Reads the notch (display cutout) from the window's insets, API 28+. The insets are read anew
 * on every query; they are only there once the decor view is attached.
 */
public final class NotchScreenHelper {
    private static final String TAG = "NotchScreenHelper";
    private static NotchScreenHelper instance;

    private NotchScreenHelper() {
    }

    public static synchronized NotchScreenHelper getInstance() {
        if (instance == null) {
            instance = new NotchScreenHelper();
        }
        return instance;
    }

    public boolean hasNotch(Window window) {
        return !getNotchRects(window).isEmpty();
    }

    /**
     * The cutout's bounding rects in window pixels; empty below API 28, without a cutout, or
     * when the view is not attached yet.
     */
    public List<Rect> getNotchRects(Window window) {
        // A new list per call, so callers may change it without affecting later queries.
        List<Rect> rects = new ArrayList<Rect>();
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return rects;
        }
        try {
            View decor = window.getDecorView();
            // Each step may be null, e.g. the insets before the decor view is attached; any null
            // ends with the empty list instead of an exception.
            WindowInsets insets = decor == null ? null : decor.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null && cutout.getBoundingRects() != null) {
                rects.addAll(cutout.getBoundingRects());
            }
        } catch (Throwable t) {
            // Errors are only logged; the caller still receives the list.
            LogHelper.error(TAG, "getNotchRects: " + t);
        }
        return rects;
    }

    /**
     * JSON text like {"count":1,"rects":[{"left":400,"top":0,"right":680,"bottom":80}]}, or ""
     * if it can't be built.
     */
    public String getNotchInfo(Window window) {
        List<Rect> rects = getNotchRects(window);
        try {
            JSONArray array = new JSONArray();
            for (Rect rect : rects) {
                JSONObject item = new JSONObject();
                item.put("left", rect.left);
                item.put("top", rect.top);
                item.put("right", rect.right);
                item.put("bottom", rect.bottom);
                array.put(item);
            }
            JSONObject info = new JSONObject();
            // count always equals the length of rects, as both come from the same list.
            info.put("count", rects.size());
            info.put("rects", array);
            return info.toString();
        } catch (JSONException e) {
            LogHelper.error(TAG, "getNotchInfo: " + e.getMessage());
            // An empty cutout still produces JSON, so "" here means building the JSON itself
            // failed.
            return "";
        }
    }

    /**
     * Nothing to do: nothing is cached, as the insets are read on each query.
     */
    public void onPause() {
    }

    /**
     * Nothing to do: nothing is cached, as the insets are read on each query.
     */
    public void onResume() {
    }
}
