// Stand-in for the pay SDK (billing is not rebuilt here): the "paid" dialog of the QR screen.
package com.minevio.pay.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Says the payment succeeded. Its OK button dismisses the dialog and finishes the owner.
 */
public class PayConfirmDialog extends Dialog {
    private final Button btnOk;

    /** Creates the dialog for the owner screen; it is not shown yet. */
    public PayConfirmDialog(final Activity owner) {
        super(owner);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        int pad = (int) (16 * owner.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(owner);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(owner);
        message.setText("支付成功");
        layout.addView(message);
        btnOk = new Button(owner);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                owner.finish();
            }
        });
        layout.addView(btnOk);
        setContentView(layout);
    }

    /** Sets the OK button's text. */
    public void setBtnOkText(String text) {
        btnOk.setText(text);
    }

    /** Returns the OK button's text. */
    public String getBtnOkText() {
        return btnOk.getText().toString();
    }
}
