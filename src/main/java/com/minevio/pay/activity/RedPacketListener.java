/*
 * Callbacks for a QrcodeActivity background request that only give feedback. On success, a
 * non-null order pops a long toast with fixed text. On error, an empty Runnable is posted to the
 * UI thread, so nothing visible happens. The pre- and post-execute hooks add nothing to the
 * superclass.
 */
package com.minevio.pay.activity;

import android.widget.Toast;

import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.thread.UINotifyListener;

final class RedPacketListener extends UINotifyListener {
    private QrcodeActivity activity;

    RedPacketListener(QrcodeActivity activity) {
        this.activity = activity;
    }

    public final void onError(Object error) {
        super.onError(error);
        activity.runOnUiThread(new EmptyRunnable());
    }

    public final void onPostExecute() {
        super.onPostExecute();
    }

    public final void onPreExecute() {
        super.onPreExecute();
    }

    public final void onSucceed(Object result) {
        OrderBena order = (OrderBena) result;
        super.onSucceed(order);
        if (order != null)
            Toast.makeText(activity.getApplicationContext(), "\u7EA2\u5305\u53D1\u9001\u6210\u529F", Toast.LENGTH_LONG).show();
    }
}
