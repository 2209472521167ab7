// Stand-in for the pay SDK (billing is not rebuilt here): builds the pay-help popup of the QR screen.
package com.minevio.pay.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds the help popup shown below the QR screen's help anchor.
 */
public class PayHelper {
    private final Context context;

    /** Creates a helper for the given screen. */
    public PayHelper(Context context) {
        this.context = context;
    }

    /** Returns a popup of the given width with plain help text for the pay type. */
    public PopupWindow getPayHelpDialog(String service, int width) {
        TextView text = new TextView(context);
        text.setText("请使用支付应用扫描二维码完成支付（" + service + "）");
        text.setTextColor(Color.BLACK);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        PopupWindow popup = new PopupWindow(text, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFEEEEEE));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        return popup;
    }
}
