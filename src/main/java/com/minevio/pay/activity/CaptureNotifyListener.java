/*
 * Turns the callbacks of a background request started by PaySDKCaptureActivity into dialog and
 * navigation changes on that activity. onPreExecute sizes and shows the shared loading dialog.
 * onError and onSucceed first dismiss the pay dialog, and then act further only while the activity
 * reports itself active. On success, a status of "0" marks the order and opens PayResultActivity.
 * Any other status copies the returned out-trade number into the activity's own pay order and
 * starts a follow-up query with a waiting message.
 */
package com.minevio.pay.activity;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.thread.UINotifyListener;
import com.minevio.pay.utils.DialogHelper;

final class CaptureNotifyListener extends UINotifyListener {
    PaySDKCaptureActivity activity;

    CaptureNotifyListener(PaySDKCaptureActivity activity) {
        this.activity = activity;
    }

    public final void onError(Object error) {
        super.onError(error);
        // The loading dialog is not dismissed here. CaptureErrorRunnable closes it on the UI
        // thread, and it also finishes the activity.
        if (PaySDKCaptureActivity.getPayDialog(activity) != null)
            PaySDKCaptureActivity.getPayDialog(activity).dismiss();
        if (PaySDKCaptureActivity.isActive(activity))
            activity.runOnUiThread(new CaptureErrorRunnable(this, error));
    }

    public final void onPostExecute() {
        super.onPostExecute();
    }

    public final void onPreExecute() {
        super.onPreExecute();
        DialogHelper.resize(activity, activity.loadingDialog);
        activity.loadingDialog.show();
    }

    public final void onSucceed(Object result) {
        OrderBena order = (OrderBena) result;
        super.onSucceed(order);
        activity.loadingDialog.dismiss();
        if (PaySDKCaptureActivity.getPayDialog(activity) != null)
            PaySDKCaptureActivity.getPayDialog(activity).dismiss();
        // A null result or an inactive activity stops the work after the dismissals, so nothing is
        // opened or queried. Only the branches below set the result-received flag.
        if (order != null && PaySDKCaptureActivity.isActive(activity)) {
            PaySDKCaptureActivity.setResultReceived(activity, true);
            if (order.getStatus() != null && order.getStatus().equals("0")) {
                activity.loadingDialog.dismiss();
                order.setMark(true);
                PayResultActivity.startActivity(order, PaySDKCaptureActivity.getContext(activity));
                activity.finish();
                return;
            }
            PaySDKCaptureActivity.getPayOrder(activity).setOutTradeNo(order.getOutTradeNo());
            PaySDKCaptureActivity.queryOrder(activity, PaySDKCaptureActivity.getPayOrder(activity), "\u652F\u4ED8\u786E\u8BA4\u4E2D\uFF0C\u8BF7\u7A0D\u5019...", false);
        }
    }
}
