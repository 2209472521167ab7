// Stand-in for the pay SDK (billing is not rebuilt here): answers pay requests, unpaid unless a test says paid.
package com.minevio.pay.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.thread.UINotifyListener;

/**
 * Runs pay requests as the SDK's background calls would: the answer is built on a background
 * thread and delivered on the main thread. Orders are unpaid unless a test calls setPaid(true).
 */
public final class PayService {
    /** Status of a paid order. */
    public static final String STATUS_PAID = "0";
    /** Status of an unpaid order. */
    public static final String STATUS_NOTPAY = "NOTPAY";

    private static volatile boolean paid;

    private PayService() {
    }

    /**
     * Makes the stand-in answer paid (true) or unpaid (false, the default). Only tests call this.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Pays an order with its scanned code (authCode); answers a copy with outTradeNo and status. */
    public static void pay(final OrderBena order, UINotifyListener listener) {
        final OrderBena snapshot = order != null ? copy(order) : null;
        final String tradeNo = snapshot == null || TextUtils.isEmpty(snapshot.getOutTradeNo())
                ? "T" + System.currentTimeMillis() : snapshot.getOutTradeNo();
        run(listener, new Task() {
            @Override
            public void work(Result result) {
                if (snapshot == null || TextUtils.isEmpty(snapshot.getAuthCode())) {
                    result.error = "付款码无效，请重新扫码";
                    return;
                }
                snapshot.setOutTradeNo(tradeNo);
                snapshot.setStatus(paid ? STATUS_PAID : STATUS_NOTPAY);
                result.answer = snapshot;
            }
        });
    }

    /** Queries an order by its outTradeNo; answers a copy with the status. */
    public static void queryOrder(final OrderBena order, UINotifyListener listener) {
        final OrderBena snapshot = order != null ? copy(order) : null;
        run(listener, new Task() {
            @Override
            public void work(Result result) {
                if (snapshot == null || TextUtils.isEmpty(snapshot.getOutTradeNo())) {
                    result.error = "订单号为空";
                    return;
                }
                snapshot.setStatus(paid ? STATUS_PAID : STATUS_NOTPAY);
                result.answer = snapshot;
            }
        });
    }

    /** Sends the red packet of a paid order; answers the order, or fails when unpaid. */
    public static void sendRedPacket(final OrderBena order, UINotifyListener listener) {
        run(listener, new Task() {
            @Override
            public void work(Result result) {
                if (paid) {
                    result.answer = order;
                } else {
                    result.error = "订单未支付";
                }
            }
        });
    }

    private static OrderBena copy(OrderBena order) {
        OrderBena c = new OrderBena();
        c.setOutTradeNo(order.getOutTradeNo());
        c.setStatus(order.getStatus());
        c.setService(order.getService());
        c.setAuthCode(order.getAuthCode());
        c.setMark(order.isMark());
        return c;
    }

    /** Calls onPreExecute, works on a thread, then delivers the outcome on the main thread. */
    private static void run(final UINotifyListener listener, final Task task) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onPreExecute();
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreExecute();
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = new Result();
                task.work(result);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.error != null) {
                            listener.onError(result.error);
                        } else {
                            listener.onSucceed(result.answer);
                        }
                        listener.onPostExecute();
                    }
                });
            }
        }, "PayService").start();
    }

    /** The outcome of a request: an answer, or an error message. */
    private static final class Result {
        Object answer;
        String error;
    }

    /** The work of a request, run on the background thread. */
    private interface Task {
        void work(Result result);
    }
}
