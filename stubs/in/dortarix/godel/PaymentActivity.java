/* Stand-in for the Dortarix payment SDK's PaymentActivity, a billing service: it answers unpaid. */
package in.dortarix.godel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the payment the intent's extras describe and ends at once. Nothing is paid here: it ends with
 * RESULT_CANCELED. Only test code sets {@code paid}; then it ends with RESULT_OK and a "payload" extra
 * telling the order charged.
 */
public class PaymentActivity extends Activity {
    private static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (paid) {
            Intent order = getIntent();
            JSONObject payload = new JSONObject();
            try {
                payload.put("status", "charged");
                payload.put("order_id", order.getStringExtra("order_id"));
                payload.put("amount", order.getStringExtra("amount"));
                payload.put("service", order.getStringExtra("service"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            setResult(RESULT_OK, new Intent().putExtra("payload", payload.toString()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
