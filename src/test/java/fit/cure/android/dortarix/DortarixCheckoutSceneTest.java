/*
 * Drives the DortarixCheckout bridge module through a JsSide caller under Robolectric and checks
 * the payment Intent it starts from MainActivity. Each test that pays then runs that Intent
 * through PaymentActivity and returns the screen's result to MainActivity, which settles the
 * promise. Whether the screen reports a charge or a cancel is chosen by PaymentActivity's static
 * paid flag, which a test sets first and the After hook clears.
 */
package fit.cure.android.dortarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import in.dortarix.godel.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DortarixCheckoutSceneTest {

    /**
     * Sets the static field by reflection; null is passed as the target because the field belongs
     * to the class, not to an instance.
     */
    private static void paid(boolean paid) throws Exception {
        Field field = PaymentActivity.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /**
     * Clears paid after each test so a true set by the UPI test cannot turn a later cancel into a
     * charge.
     */
    @After
    public void unpaid() throws Exception {
        paid(false);
    }

    /**
     * order_amount is the Integer 499, which the module sends as "499.0"; paymentInstruments
     * become a url parameter and endUrlRegexes the endUrls extra.
     */
    private static Map<String, Object> order(String environment) {
        Map<String, Object> order = new HashMap<>();
        order.put("url", "https://pay.example/start?m=1");
        order.put("environment", environment);
        order.put("merchantId", "merchant");
        order.put("orderId", "o1");
        order.put("clientId", "client");
        order.put("customerEmail", "a@b.example");
        order.put("customerId", "c1");
        order.put("customerMobile", "9000000000");
        order.put("order_amount", 499);
        order.put("paymentInstruments", List.of("card", "upi"));
        order.put("endUrlRegexes", List.of(".*/done.*"));
        order.put("clientAuthToken", "session");
        return order;
    }

    /** Runs the payment screen the module started and hands its result back to MainActivity. */
    private static void pay(MainActivity main, Intent payment) {
        Activity screen = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        // The screen must finish during setup so its result code and Intent are final before they
        // are forwarded.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(payment, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void startPaymentBuildsTheIntentAndACancelRejects() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide.Answer answer = new JsSide().call("DortarixCheckout", "startPayment", order("Sandbox"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The screen's result comes back to MainActivity under this same request code.
        assertEquals(1991, started.requestCode);
        Intent intent = started.intent;
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("in.dortarix.godel", intent.getStringExtra("service"));
        // ["card","upi"] is joined as card,upi, URL-encoded to card%2Cupi and appended to the
        // existing query with &.
        assertEquals("https://pay.example/start?m=1&payment_options=card%2Cupi", intent.getStringExtra("url"));
        assertEquals("sandbox", intent.getStringExtra("environment"));
        assertEquals("499.0", intent.getStringExtra("amount"));
        assertEquals("o1", intent.getStringExtra("order_id"));
        assertEquals("9000000000", intent.getStringExtra("customer_phone_number"));
        assertEquals(List.of(".*/done.*"), intent.getStringArrayListExtra("endUrls"));
        assertFalse(answer.settled);

        pay(main, intent);
        // paid is false, so the screen returns a cancel and the promise is rejected with code
        // DortarixSdk.
        assertFalse(answer.resolved);
        assertEquals("DortarixSdk", answer.code);
    }

    @Test
    public void upiPaidResolvesThePayload() throws Exception {
        paid(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide.Answer answer = new JsSide().call("DortarixCheckout", "startUPIPayment", order("production"));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("in.dortarix.ec", intent.getStringExtra("service"));
        // production is sent as prod, where Sandbox was lowercased to sandbox.
        assertEquals("prod", intent.getStringExtra("environment"));
        assertEquals("session", intent.getStringExtra("session_token"));
        assertEquals("upiTxn", new JSONObject(intent.getStringExtra("payload")).getString("opName"));

        pay(main, intent);
        assertTrue(answer.resolved);
        // The promise resolves with the payload as a JSON string, not as a map.
        JSONObject payload = new JSONObject((String) answer.value);
        assertEquals("charged", payload.getString("status"));
        assertEquals("o1", payload.getString("order_id"));
    }

    @Test
    public void anUnknownEnvironmentRejectsWithoutStarting() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide.Answer answer = new JsSide().call("DortarixCheckout", "startPayment", order("staging"));
        assertEquals("DortarixSdk", answer.code);
        // An unknown environment rejects before anything starts, so no activity is queued.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
