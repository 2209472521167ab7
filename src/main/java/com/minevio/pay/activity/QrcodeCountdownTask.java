/*
 * A one-second countdown for QrcodeActivity's confirm dialog that reschedules itself. Each tick
 * writes the remaining seconds into the dialog's OK button text, decrements the activity's counter
 * and posts itself again through the activity's handler, until the counter or the dialog runs out.
 */
package com.minevio.pay.activity;

final class QrcodeCountdownTask implements Runnable {
    private QrcodeActivity activity;

    QrcodeCountdownTask(QrcodeActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        // Starting from 3, successive ticks show 3, 2 and 1. The fourth tick sees 0 and takes the
        // else branch.
        if (QrcodeActivity.getCountdown(activity) > 0L && QrcodeActivity.getConfirmDialog(activity) != null) {
            QrcodeActivity.getConfirmDialog(activity).setBtnOkText("\u786E\u5B9A(" + QrcodeActivity.getCountdown(activity) + "\u79D2\u540E\u5173\u95ED)");
            QrcodeActivity.setCountdown(activity, QrcodeActivity.getCountdown(activity) - 1L);
            QrcodeActivity.getHandler(activity).postDelayed(this, 1000L);
        } else {
            // Reached when the counter is zero or there is no confirm dialog. The dialog is closed
            // if it is showing, its button gets the final closing label, and the activity finishes
            // either way.
            QrcodeActivity.getHandler(activity).removeCallbacks(this);
            if (QrcodeActivity.getConfirmDialog(activity) != null && QrcodeActivity.getConfirmDialog(activity).isShowing())
                QrcodeActivity.getConfirmDialog(activity).dismiss();
            if (QrcodeActivity.getConfirmDialog(activity) != null)
                QrcodeActivity.getConfirmDialog(activity).setBtnOkText("\u786E\u5B9A(\u5173\u95ED)");
            activity.finish();
        }
    }
}
