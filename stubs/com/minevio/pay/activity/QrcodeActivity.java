// Stand-in for the pay SDK (billing is not rebuilt here): the QR pay screen, with a placeholder instead of the QR code.
package com.minevio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.lib.Resourcemap;
import com.minevio.pay.service.PayService;
import com.minevio.pay.thread.UINotifyListener;
import com.minevio.pay.utils.PayConfirmDialog;
import com.minevio.pay.utils.PayHelper;

/**
 * Shows the QR pay screen for the order in the "order" extra and queries it once. When paid, it
 * shows the confirm dialog, counts down to close and sends the red packet.
 */
public class QrcodeActivity extends Activity {
    private OrderBena payOrder;
    private PayHelper payHelper;
    private TextView helpAnchor;
    private PopupWindow helpPopup;
    private long countdown;
    private Handler handler;
    private PayConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resourcemap.init(this);
        handler = new Handler(Looper.getMainLooper());
        payHelper = new PayHelper(this);
        payOrder = (OrderBena) getIntent().getSerializableExtra("order");
        if (payOrder == null) {
            payOrder = new OrderBena();
        }

        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("扫码支付");
        layout.addView(title);

        View qrcode = new View(this);
        qrcode.setBackgroundColor(Color.LTGRAY);
        int side = (int) (200 * density);
        layout.addView(qrcode, new LinearLayout.LayoutParams(side, side));

        helpAnchor = new TextView(this);
        helpAnchor.setText("支付帮助");
        helpAnchor.setOnClickListener(new PayHelpClickListener(this));
        layout.addView(helpAnchor);

        TextView close = new TextView(this);
        close.setText("关闭");
        close.setOnClickListener(new UnfinishedPayClickListener(this));
        layout.addView(close);

        setContentView(layout);
        PayService.queryOrder(payOrder, new QueryListener(this));
    }

    /** Asks whether to cancel the payment instead of leaving at once. */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("确定要取消支付吗？")
                .setPositiveButton("确定", new QrcodeCancelClickListener(this))
                .setNegativeButton("取消", new EmptyDialogClickListener())
                .show();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (helpPopup != null && helpPopup.isShowing()) {
            helpPopup.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Shows the confirm dialog, starts the countdown and sends the red packet. */
    private void onPaid() {
        confirmDialog = new PayConfirmDialog(this);
        confirmDialog.show();
        countdown = 3;
        handler.post(new QrcodeCountdownTask(this));
        PayService.sendRedPacket(payOrder, new RedPacketListener(this));
    }

    static OrderBena getPayOrder(QrcodeActivity activity) {
        return activity.payOrder;
    }

    static PayHelper getPayHelper(QrcodeActivity activity) {
        return activity.payHelper;
    }

    static TextView getHelpAnchor(QrcodeActivity activity) {
        return activity.helpAnchor;
    }

    static PopupWindow getHelpPopup(QrcodeActivity activity) {
        return activity.helpPopup;
    }

    /** Replaces the help popup, dismissing the previous one if it is showing. */
    static void setHelpPopup(QrcodeActivity activity, PopupWindow popup) {
        if (activity.helpPopup != null && activity.helpPopup.isShowing()) {
            activity.helpPopup.dismiss();
        }
        activity.helpPopup = popup;
    }

    static long getCountdown(QrcodeActivity activity) {
        return activity.countdown;
    }

    static void setCountdown(QrcodeActivity activity, long value) {
        activity.countdown = value;
    }

    static Handler getHandler(QrcodeActivity activity) {
        return activity.handler;
    }

    /** Returns the confirm dialog, or null until the order is paid. */
    static PayConfirmDialog getConfirmDialog(QrcodeActivity activity) {
        return activity.confirmDialog;
    }

    /** Handles the order query: paid calls onPaid, anything else leaves the screen as is. */
    private static final class QueryListener extends UINotifyListener {
        private final QrcodeActivity activity;

        QueryListener(QrcodeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSucceed(Object obj) {
            OrderBena answer = (OrderBena) obj;
            if (answer != null && "0".equals(answer.getStatus())
                    && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.onPaid();
            }
        }
    }
}
