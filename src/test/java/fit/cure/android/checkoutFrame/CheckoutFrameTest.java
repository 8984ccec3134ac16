/*
 * Covers two checkout flows. openCardForm starts CheckoutFrameActivity for result; the test builds
 * it from the started intent and clicks the form's children (index 1 pays, index 2 goes back),
 * reading the form's private environment and key by reflection and toggling its static paid flag.
 * openCheckoutPage starts CheckoutFrameWebview; the test feeds page-finished URLs straight to its
 * WebView client. Each case checks the callback's first argument and whether the screen finished.
 */
package fit.cure.android.checkoutFrame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.checkout.android_sdk.PaymentForm;
import com.checkout.android_sdk.Utils.Environment;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;
import fit.cure.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CheckoutFrameTest {

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private PaymentForm field by reflection.
        Field field = PaymentForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void paid(boolean paid) throws Exception {
        // The flag is static, so it is written with a null owner and reset after each test.
        Field field = PaymentForm.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    @After
    public void unpaid() throws Exception {
        paid(false);
    }

    /**
     * Answer of the latest open, set by each open helper and read by the assertions.
     */
    private JsSide.Answer answer;

    private CheckoutFrameActivity openCardForm(String dev) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The single string argument selects the environment; "True" gives SANDBOX with the
        // sandbox key and "false" gives the live key.
        answer = new JsSide().call("CheckoutFramesModule", "openCardForm", dev);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CheckoutFrameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CheckoutFrameActivity.class, intent).setup().get();
    }

    @Test
    public void sandboxFormShowsTheRefusalAndStaysOpenWhenUnpaid() throws Exception {
        CheckoutFrameActivity activity = openCardForm("True");
        PaymentForm form = activity.findViewById(R.id.checkout_card_form);
        assertEquals(Environment.SANDBOX, field(form, "environment"));
        assertEquals("pk_test_YOUR_SANDBOX_PUBLIC_KEY", field(form, "key"));

        // Unpaid, paying shows a token error dialog while the form stays open and the callback is
        // not invoked.
        form.getChildAt(1).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Token Error", dialog.getTitle());
        assertEquals("The card was refused: no payment is taken here", dialog.getMessage());
        assertFalse(activity.isFinishing());
        assertFalse(answer.settled);
    }

    @Test
    public void paidTokenGoesToTheCallbackAndTheResult() throws Exception {
        paid(true);
        CheckoutFrameActivity activity = openCardForm("false");
        PaymentForm form = activity.findViewById(R.id.checkout_card_form);
        assertEquals("pk_YOUR_LIVE_PUBLIC_KEY", field(form, "key"));

        form.getChildAt(1).performClick();
        // When paid, the callback's first argument is the token.
        String token = (String) answer.args[0];
        assertTrue(token.startsWith("tok_"));
        // The activity returns result code 32 with the token as an extra, then finishes.
        assertEquals(32, shadowOf(activity).getResultCode());
        assertEquals(token, shadowOf(activity).getResultIntent().getStringExtra("token"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGivesAnEmptyAnswerAndClose() {
        CheckoutFrameActivity activity = openCardForm("true");
        ((PaymentForm) activity.findViewById(R.id.checkout_card_form)).getChildAt(2).performClick();
        // Going back invokes the callback with "" and returns a "close" extra of true.
        assertEquals("", answer.args[0]);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("close", false));
        assertTrue(activity.isFinishing());
    }

    private CheckoutFrameWebview openPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer = new JsSide().call("CheckoutFrameModuleWebview", "openCheckoutPage",
                "https://pay.example/checkout", "success", "failure");
        // The page is started without a request code, unlike the card form.
        Intent intent = shadowOf(main).getNextStartedActivity();
        CheckoutFrameWebview activity = Robolectric.buildActivity(CheckoutFrameWebview.class, intent).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://pay.example/checkout", shadowOf(web).getLastLoadedUrl());
        return activity;
    }

    private static void pageFinished(CheckoutFrameWebview activity, String url) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Calls the client's onPageFinished directly; no page is loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void pageStatusGivesTheSessionIdOrEmpty() {
        CheckoutFrameWebview activity = openPage();
        // A URL without a status parameter answers nothing yet.
        pageFinished(activity, "https://pay.example/3ds?cko-session-id=sid_1");
        assertFalse(answer.settled);
        pageFinished(activity, "https://pay.example/back?status=SUCCESS&cko-session-id=sid_1");
        // Status SUCCESS passes the session id to the callback and finishes.
        assertEquals("sid_1", answer.args[0]);
        assertTrue(activity.isFinishing());

        activity = openPage();
        pageFinished(activity, "https://pay.example/back?status=failure&cko-session-id=sid_2");
        // Any other status passes "" and finishes.
        assertEquals("", answer.args[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksThenOkGivesEmpty() {
        CheckoutFrameWebview activity = openPage();
        // Back first shows a confirmation dialog instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancelling Transaction", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted before checking the answer.
        JsSide.idle();
        assertEquals("", answer.args[0]);
        assertTrue(activity.isFinishing());
    }
}
