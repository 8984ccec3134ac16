package fit.cure.android;

import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;
import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example run (README): starts MainActivity and the app, then plays the JavaScript side from the
 * JSON calls file named by -Dcalls, printing each resolve, reject, callback and event, one per line.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY); // the device's, empty
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide js = new JsSide(System.out);
        JSONArray list = new JSONArray(calls);
        for (int i = 0; i < list.length(); i++) {
            JSONObject call = list.getJSONObject(i);
            JSONArray args = call.optJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.length()];
            for (int j = 0; j < values.length; j++) {
                values[j] = args.get(j);
            }
            try {
                if (call.getString("module").equals("CastDialog")) { // a person picks the Cast device named
                    CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().startSession(args.getString(0));
                } else {
                    js.call(call.getString("module"), call.getString("method"), values);
                }
            } catch (RuntimeException e) {
                System.out.println("error " + call.getString("module") + "." + call.getString("method") + " " + e);
            }
        }
    }
}
