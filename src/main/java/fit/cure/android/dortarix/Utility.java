/*
 * Static helpers that turn JS checkout options into the strings createIntentBundle puts in its
 * Bundle.
 */
package fit.cure.android.dortarix;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

final class Utility {

    /**
     * Matching ignores case, so "Sandbox" gives "sandbox" and "production" gives "prod"; any other
     * value throws a RuntimeException.
     */
    static public String environment(String environment) {

        if (environment.equalsIgnoreCase("SANDBOX")) {
            return "sandbox";
        } else if (environment.equalsIgnoreCase("PRODUCTION")) {
            return "prod";
        }
        throw new RuntimeException("Environment not present");
    }


    static public HashMap<String, String> paymentOptions(ReadableArray paymentArray) {
        ArrayList<Object> list = paymentArray.toArrayList();
        ArrayList<String> array = new ArrayList<>(paymentArray.size());
        for (Object item : list) {
            array.add(Objects.toString(item, null));
        }

        return new HashMap<String, String>() {{
            // Elements are joined with commas in array order, so card then nb becomes "card,nb".
            put("payment_options", TextUtils.join(",", array));
        }};
    }

    static public String urlWithPaymentOptions(HashMap<String, String> params, String baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        for(String key: params.keySet()) {
            // Uri.Builder encodes each key and value; the order follows HashMap iteration, not JS
            // order.
            builder.appendQueryParameter(key, params.get(key));
        }

        return builder.build().toString();
    }

}
