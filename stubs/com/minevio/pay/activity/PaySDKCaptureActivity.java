// Stand-in for the pay SDK (billing is not rebuilt here): the code-scan pay screen, paying with a given code.
package com.minevio.pay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.lib.Resourcemap;
import com.minevio.pay.service.PayService;
import com.minevio.pay.thread.UINotifyListener;
import com.minevio.pay.utils.DialogHelper;

/**
 * Pays the order in the "order" extra with the scanned code in the "code" extra (no camera here).
 * The outcome goes to CaptureNotifyListener.
 */
public class PaySDKCaptureActivity extends Activity {
    /** Shown while a request runs. */
    public Dialog loadingDialog;

    private Dialog payDialog;
    private OrderBena payOrder;
    private CaptureNotifyListener notifyListener;
    private boolean active;
    private boolean resultReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resourcemap.init(this);
        TextView text = new TextView(this);
        text.setText("扫码支付");
        setContentView(text);

        ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("支付中，请稍候...");
        loading.setCancelable(false);
        loadingDialog = loading;
        ProgressDialog paying = new ProgressDialog(this);
        paying.setMessage("正在支付...");
        paying.setCancelable(false);
        payDialog = paying;

        payOrder = (OrderBena) getIntent().getSerializableExtra("order");
        if (payOrder == null) {
            payOrder = new OrderBena();
        }
        payOrder.setAuthCode(getIntent().getStringExtra("code"));
        active = true;
        notifyListener = new CaptureNotifyListener(this);
        payDialog.show();
        PayService.pay(payOrder, notifyListener);
    }

    @Override
    public void finish() {
        active = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        active = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Shows a short toast. */
    public void showToastInfo(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /** Returns the dialog shown while the pay request runs. */
    static Dialog getPayDialog(PaySDKCaptureActivity activity) {
        return activity.payDialog;
    }

    /** Returns true between onCreate and finish or onDestroy. */
    static boolean isActive(PaySDKCaptureActivity activity) {
        return activity.active;
    }

    /** Records that a pay answer has arrived. */
    static void setResultReceived(PaySDKCaptureActivity activity, boolean received) {
        activity.resultReceived = received;
    }

    /** Returns the context used to open the result screen. */
    static Context getContext(PaySDKCaptureActivity activity) {
        return activity;
    }

    /** Returns the order being paid. */
    static OrderBena getPayOrder(PaySDKCaptureActivity activity) {
        return activity.payOrder;
    }

    /**
     * Shows the loading dialog with the message and queries the order. Paid goes to
     * CaptureNotifyListener.onSucceed, anything else to its onError. The flag is kept for the
     * SDK's signature and is not used here.
     */
    static void queryOrder(PaySDKCaptureActivity activity, OrderBena order, String message, boolean flag) {
        if (activity.loadingDialog instanceof ProgressDialog) {
            ((ProgressDialog) activity.loadingDialog).setMessage(message);
        }
        DialogHelper.resize(activity, activity.loadingDialog);
        activity.loadingDialog.show();
        PayService.queryOrder(order, new QueryListener(activity.notifyListener));
    }

    /** Passes a query answer on to the screen's CaptureNotifyListener. */
    private static final class QueryListener extends UINotifyListener {
        private final CaptureNotifyListener target;

        QueryListener(CaptureNotifyListener target) {
            this.target = target;
        }

        @Override
        public void onSucceed(Object obj) {
            OrderBena answer = (OrderBena) obj;
            if (answer != null && "0".equals(answer.getStatus())) {
                target.onSucceed(answer);
            } else {
                target.onError("订单未支付");
            }
        }

        @Override
        public void onError(Object obj) {
            target.onError(obj);
        }
    }
}
