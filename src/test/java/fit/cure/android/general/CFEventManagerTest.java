/*
 * Sends PHONE_STATE broadcasts under Robolectric and checks which telephoneCallState events
 * CFEventManager passes to JS between attachCallListener and detachCallListener. Each event
 * carries a callState boolean, and callStates collects these in the order they were emitted.
 */
package fit.cure.android.general;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CFEventManagerTest {

    private void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        // Runs the main looper so each broadcast reaches the receiver before the next state is
        // sent.
        JsSide.idle();
    }

    private List<Boolean> callStates(JsSide js) {
        List<Boolean> states = new ArrayList<>();
        for (Object data : js.events("telephoneCallState")) {
            states.add(((ReadableMap) data).getBoolean("callState"));
        }
        return states;
    }

    @Test
    public void callsStartAndEndWhileAttached() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide js = new JsSide();
        js.call("CFEventManager", "attachCallListener");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Five broadcasts give four events: the second RINGING repeats the state and adds nothing,
        // and RINGING and OFFHOOK report true while IDLE reports false.
        assertEquals(List.of(true, false, true, false), callStates(js));

        js.call("CFEventManager", "detachCallListener");
        // A second detach is harmless, and broadcasts after it add no events.
        js.call("CFEventManager", "detachCallListener");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(4, callStates(js).size());
    }
}
