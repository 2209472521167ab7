// Stand-in for the HuoUnion channel SDK, which is not rebuilt here.
package com.huosdk.huounion.sdk.pay;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;

/**
 * Billing is not rebuilt: every order is answered as unpaid.
 */
public class HuoUnionPay {
    private static final HuoUnionPay INSTANCE = new HuoUnionPay();

    private HuoUnionPay() {
    }

    public static HuoUnionPay getInstance() {
        return INSTANCE;
    }

    /**
     * Answers onPayFail(-1, ...) naming the product and its price, on the calling thread. Does
     * nothing before init.
     */
    public void pay(Order order) {
        IHuoUnionSDKCallback callback = HuoUnionHelper.getInstance().callback();
        if (callback == null) {
            return;
        }
        callback.onPayFail(-1, "支付未完成：" + order.getProductName() + " ¥" + order.getProductPrice());
    }
}
