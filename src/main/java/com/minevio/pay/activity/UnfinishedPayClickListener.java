/*
 * On a click, opens a prompt dialog for QrcodeActivity whose title, message and two button labels
 * come from resource ids looked up through Resourcemap. UnfinishedPayOkListener receives this
 * listener so it can reach the activity through its field, and NoopDialogListener handles the
 * other button.
 */
package com.minevio.pay.activity;

import android.view.View;

import com.minevio.pay.lib.Resourcemap;
import com.minevio.pay.utils.DialogHelper;

final class UnfinishedPayClickListener implements View.OnClickListener {
    QrcodeActivity activity;

    UnfinishedPayClickListener(QrcodeActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        DialogHelper.showDialog(activity.getResources().getString(Resourcemap.getById_title_prompt()), activity
                .getResources().getString(Resourcemap.getById_pay_unFinished()), activity.getResources().getString(
                Resourcemap.getById_pay_str_btnCancel()), activity.getResources().getString(Resourcemap.getById_pay_str_btnOk()),
                activity, new UnfinishedPayOkListener(this), new NoopDialogListener()).show();
    }
}
