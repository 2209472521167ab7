package loader.support.res;

import android.content.Context;

import loader.support.LoaderUtils;

/**
 * Looks up the app's resource ids by name, using the context kept by LoaderUtils.init. 0 when
 * absent.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    private static int getIdentifier(String name, String type) {
        Context context = LoaderUtils.getContext();
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
