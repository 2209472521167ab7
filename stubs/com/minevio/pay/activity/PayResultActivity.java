// Stand-in for the pay SDK (billing is not rebuilt here): shows the result of a payment.
package com.minevio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.minevio.pay.bean.OrderBena;

/**
 * Shows whether the order in the "order" extra was paid, and its order number.
 */
public class PayResultActivity extends Activity {
    /** Starts the screen for the order. */
    public static void startActivity(OrderBena order, Context context) {
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtra("order", order);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrderBena order = (OrderBena) getIntent().getSerializableExtra("order");
        boolean paid = order != null && "0".equals(order.getStatus());
        String tradeNo = order != null && order.getOutTradeNo() != null ? order.getOutTradeNo() : "";
        TextView text = new TextView(this);
        text.setText((paid ? "支付成功" : "支付未完成") + "\n订单号：" + tradeNo);
        setContentView(text);
    }
}
