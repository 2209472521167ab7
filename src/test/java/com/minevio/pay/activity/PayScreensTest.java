/*
 * Robolectric tests that start the pay screens with an order and a code in the intent and wait for
 * the PayService worker thread to answer. They then check the toasts, dialogs, started activities
 * and the last PayHandlerManager log line that follow. PayService.setPaid chooses whether the
 * service answers paid or unpaid, and unpay resets it after every test so a paid answer can't leak
 * into the next. Every step that sends a request must be followed by settle, because the answer
 * only reaches the screen through the main looper.
 */
package com.minevio.pay.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import com.minevio.pay.bean.OrderBena;
import com.minevio.pay.service.PayService;
import com.minevio.pay.utils.PayConfirmDialog;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The pay SDK's screen handlers, run from the screens as the SDK starts them. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
    /**
     * The whole log line expected when the service answers unpaid; notified() is compared against
     * it as one string.
     */
    private static final String UNPAID = "what=6,arg=8,obj=支付状态：未支付";

    @After
    public void unpay() {
        PayService.setPaid(false);
    }

    /** Runs the main looper until no pay request is left running (at most ~5 s). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // busy is sampled before the idle and running() again after it, so settle returns only
            // when no worker exists on either side. A request the idle itself starts gets another
            // round. 250 rounds of 20 ms give the ~5 s limit.
            boolean busy = running();
            ShadowLooper.idleMainLooper();
            if (!busy && !running()) return;
            Thread.sleep(20);
        }
        fail("pay service did not answer");
    }

    private static boolean running() {
        // The worker is recognised only by its thread name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "PayService".equals(t.getName()));
    }

    private static <T extends Activity> T start(Class<T> screen, String tradeNo, String code) throws Exception {
        OrderBena o = new OrderBena();
        o.setService("pay.qr.native");
        o.setOutTradeNo(tradeNo);
        // setup() creates and resumes the screen, which sends its request; settle then lets the
        // answer arrive.
        T a = Robolectric.buildActivity(screen, new Intent().putExtra("order", o).putExtra("code", code)).setup().get();
        settle();
        return a;
    }

    private static String notified() {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("PayHandlerManager");
        // null when nothing was logged under that tag; otherwise the most recent message.
        return l.isEmpty() ? null : l.get(l.size() - 1).msg;
    }

    private static AlertDialog click(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog; the idle runs what the click posts before the
        // caller checks.
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    @Test
    public void captureAnswers() throws Exception {
        // Unpaid with a code: the screen closes itself, shows a toast, reports UNPAID and opens no
        // result screen.
        PaySDKCaptureActivity a = start(PaySDKCaptureActivity.class, null, "1234");
        assertTrue(a.isFinishing());
        assertFalse(a.loadingDialog.isShowing());
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals(UNPAID, notified());
        assertNull(shadowOf(a).getNextStartedActivity());

        a = start(PaySDKCaptureActivity.class, null, null);
        assertTrue(a.isFinishing());
        assertEquals("付款码无效，请重新扫码", ShadowToast.getTextOfLatestToast());

        // Paid: the screen hands a marked order with status "0" to PayResultActivity.
        PayService.setPaid(true);
        a = start(PaySDKCaptureActivity.class, null, "1234");
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
        OrderBena paid = (OrderBena) next.getSerializableExtra("order");
        assertTrue(paid.isMark());
        assertEquals("0", paid.getStatus());
    }

    @Test
    public void captureClosedBeforeAnswerDropsError() throws Exception {
        PaySDKCaptureActivity a = Robolectric.buildActivity(PaySDKCaptureActivity.class).create().get(); // create() idles nothing: no answer yet
        // Finishes while the request is still out; after settle, the late answer must produce no
        // dialog, toast or log line.
        a.finish();
        settle();
        assertFalse(PaySDKCaptureActivity.getPayDialog(a).isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(notified());
    }

    @Test
    public void qrcodeScreen() throws Exception {
        QrcodeActivity a = start(QrcodeActivity.class, "T1", null);
        // The expected cancel line carries the screen's order value.
        String cancelled = "what=0,arg=1,obj=" + QrcodeActivity.getPayOrder(a);
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Children 2 and 3 of the content root are the help anchor and the control that opens the
        // leave dialog; reordering the layout breaks these indexes.
        View anchor = root.getChildAt(2);
        anchor.performClick();
        PopupWindow help = QrcodeActivity.getHelpPopup(a);
        assertTrue(help.isShowing());
        assertTrue(anchor.getWidth() > 0);
        assertEquals(anchor.getWidth(), help.getWidth());

        root.getChildAt(3).performClick();
        // The negative button only dismisses: the screen stays and nothing is logged.
        ShadowAlertDialog d = shadowOf(click(BUTTON_NEGATIVE));
        assertEquals("提示", d.getTitle());
        assertEquals("支付尚未完成，确定要离开吗？", d.getMessage());
        assertFalse(a.isFinishing());
        assertNull(notified());
        root.getChildAt(3).performClick();
        AlertDialog ok = click(BUTTON_POSITIVE);
        assertEquals("确定", ok.getButton(BUTTON_POSITIVE).getText());
        assertEquals("取消", ok.getButton(BUTTON_NEGATIVE).getText());
        assertEquals(cancelled, notified());
        assertTrue(a.isFinishing());

        // Cleared so notified() can only see the second screen's line.
        ShadowLog.clear();
        a = start(QrcodeActivity.class, "T1", null);
        a.onBackPressed();
        click(BUTTON_POSITIVE);
        assertEquals(cancelled, notified());
        assertTrue(a.isFinishing());

        PayService.setPaid(true);
        a = start(QrcodeActivity.class, "T1", null);
        assertEquals("红包发送成功", ShadowToast.getTextOfLatestToast());
        PayConfirmDialog paid = (PayConfirmDialog) ShadowDialog.getLatestDialog();
        // The OK label counts down 3, 2, 1, one looper second each; after three seconds the dialog
        // is gone and the screen is finishing.
        for (int n = 3; n > 0; n--) {
            assertEquals("确定(" + n + "秒后关闭)", paid.getBtnOkText());
            assertFalse(a.isFinishing());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("确定(关闭)", paid.getBtnOkText());
        assertFalse(paid.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wapPayResult() throws Exception {
        // Both an unpaid order and a missing order number end with RESULT_OK and resultCode NOTPAY
        // after back.
        for (String tradeNo : new String[] {"T1", null}) { // unpaid, then an error (no order number)
            QQWapPayWebView a = start(QQWapPayWebView.class, tradeNo, null);
            a.onBackPressed();
            settle();
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals("NOTPAY", shadowOf(a).getResultIntent().getStringExtra("resultCode"));
        }
    }
}
