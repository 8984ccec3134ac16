/*
 * Runs AmazonPayCheckout.startPayment through JsSide while toggling the payment SDK's static paid
 * flag by reflection. The tests check that an unpaid payment rejects with the endpoint it tried,
 * that a paid one resolves with the order and result, and that a missing activity or missing
 * params reject. Each test sets up MainActivity before any call that needs a current activity.
 */
package fit.cure.android.amazonpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.pwain.sdk.PayWithAmazon;
import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AmazonPaySceneTest {

    private static void paid(boolean paid) throws Exception {
        // The field is private and static, so it is read with setAccessible and written with a
        // null owner.
        Field field = PayWithAmazon.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    @After
    public void unpaid() throws Exception {
        // Resets the static flag so a paid test cannot carry over into the next.
        paid(false);
    }

    @Test
    public void unpaidRejectsAndAnUnknownEnvironmentGoesToStaging() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide.Answer answer = new JsSide().call("AmazonPayCheckout", "startPayment",
                Map.of("environment", "qa", "orderId", "o1", "orderAmount", "499"));
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
        assertEquals("AmazonpaySdk", answer.code);
        assertEquals("Payment not completed: no network to reach "
                + "https://stage1234.shop.example/api/payment/amazonpay/signrequest", answer.message);
    }

    @Test
    public void paidResolvesWithTheOrderIdAndResult() throws Exception {
        paid(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide.Answer answer = new JsSide().call("AmazonPayCheckout", "startPayment",
                Map.of("environment", "PRODUCTION", "orderId", "o1", "orderAmount", "499"));
        assertTrue(answer.resolved);
        ReadableMap payment = (ReadableMap) answer.value;
        assertEquals("o1", payment.getString("orderId"));
        ReadableMap result = payment.getMap("result");
        assertEquals("SUCCESS", result.getString("status"));
        assertEquals("o1", result.getString("sellerOrderId"));
        // The amount comes back as the same string that was given, and the currency as INR.
        assertEquals("499", result.getString("orderTotalAmount"));
        assertEquals("INR", result.getString("orderTotalCurrencyCode"));
    }

    @Test
    public void noActivityOrMissingParamsReject() throws Exception {
        paid(true);
        // No MainActivity has been built yet, so the first call has no activity and rejects with
        // the generic message even though paid is true.
        JsSide js = new JsSide();
        JsSide.Answer noActivity = js.call("AmazonPayCheckout", "startPayment",
                Map.of("environment", "SANDBOX", "orderId", "o1", "orderAmount", "499"));
        assertEquals("AmazonpaySdk", noActivity.code);
        assertEquals("error in start payment", noActivity.message);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Without environment and orderAmount the call still rejects, with the same code.
        JsSide.Answer missing = js.call("AmazonPayCheckout", "startPayment", Map.of("orderId", "o1"));
        assertFalse(missing.resolved);
        assertEquals("AmazonpaySdk", missing.code);
    }
}
