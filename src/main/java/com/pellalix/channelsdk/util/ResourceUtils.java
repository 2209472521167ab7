package com.pellalix.channelsdk.util;

import android.content.Context;

/**
 * Looks up the app's resource ids by name.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The id of the colour resource with this name, or 0 when absent.
     */
    public static int getColorIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }
}
