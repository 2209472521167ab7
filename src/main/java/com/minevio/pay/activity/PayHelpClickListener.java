/*
 * On a click, builds a help popup for the current order's service, sized to the anchor view's
 * width. It stores the popup back on the QrcodeActivity and shows it as a drop-down under that
 * anchor. A fresh popup replaces the stored one on every click.
 */
package com.minevio.pay.activity;

import android.view.View;

final class PayHelpClickListener implements View.OnClickListener {
    private QrcodeActivity activity;

    PayHelpClickListener(QrcodeActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        QrcodeActivity.setHelpPopup(activity, QrcodeActivity.getPayHelper(activity)
                .getPayHelpDialog(QrcodeActivity.getPayOrder(activity).getService(),
                QrcodeActivity.getHelpAnchor(activity).getWidth()));
        QrcodeActivity.getHelpPopup(activity).showAsDropDown(QrcodeActivity.getHelpAnchor(activity));
    }
}
