// Stand-in for the pay SDK (billing is not rebuilt here): looks up the app's string ids by name.
package com.minevio.pay.lib;

import android.content.Context;

/**
 * Finds the pay screens' string resources by name. Call init first.
 */
public final class Resourcemap {
    private static Context context;

    private Resourcemap() {
    }

    /** Keeps the application context for the look-ups. */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /** Returns the id of string title_prompt. */
    public static int getById_title_prompt() {
        return getStringId("title_prompt");
    }

    /** Returns the id of string pay_unFinished. */
    public static int getById_pay_unFinished() {
        return getStringId("pay_unFinished");
    }

    /** Returns the id of string pay_str_btnCancel. */
    public static int getById_pay_str_btnCancel() {
        return getStringId("pay_str_btnCancel");
    }

    /** Returns the id of string pay_str_btnOk. */
    public static int getById_pay_str_btnOk() {
        return getStringId("pay_str_btnOk");
    }

    private static int getStringId(String name) {
        if (context == null) {
            throw new IllegalStateException("Resourcemap.init was not called");
        }
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
