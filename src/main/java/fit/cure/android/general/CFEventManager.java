/*
 * Reports phone-call activity to JavaScript. attachCallListener registers a receiver for
 * PHONE_STATE broadcasts. The receiver maps each state string to a TelephonyManager constant and
 * runs a small state machine. It emits a "telephoneCallState" event: true when a call starts,
 * false when it ends or rings out. isIncoming and lastState are static, so they outlive
 * attach/detach cycles and are shared by every instance. Both attach and detach do nothing when no
 * activity is current.
 */
package fit.cure.android.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CFEventManager extends ReactContextBaseJavaModule {

    private TelephonyManager telephonyManager;
    private static boolean isIncoming = false;
    /**
     * Starts at 0, which equals CALL_STATE_IDLE, so an IDLE broadcast before any call is debounced
     * and sends nothing.
     */
    private static int lastState = 0;
    private ReactContext mReactContext;
    private PhoneCallReceiver phoneCallReceiver;

    public CFEventManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // A single receiver object is kept so detachCallListener unregisters exactly the instance
        // that was registered.
        this.phoneCallReceiver = new PhoneCallReceiver();
    }

    @ReactMethod
    public void attachCallListener() {
        // The receiver is registered on the app's context, so detaching works from whichever
        // activity is current then.
        if(getCurrentActivity() == null) return;
        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        mReactContext.registerReceiver(this.phoneCallReceiver, filter);
    }

    class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state string other than the three matched below leaves this at IDLE, so it is
            // handled as a call ending.
            int callState = TelephonyManager.CALL_STATE_IDLE;

            String state = intent.getExtras().getString("state");
            String phoneNumber = intent.getExtras().getString("incoming_number");


            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                callState = TelephonyManager.CALL_STATE_IDLE;
            } else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                callState = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(callState);
        }
        /**
         * Starts of incoming and outgoing calls both send true; ends and misses send false, so JS
         * cannot tell call direction.
         */
        private void sendCallStateEvent(boolean callState) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("callState", callState);
            CFEventManager.sendEvent(mReactContext, "telephoneCallState", params);
        }
        private void onIncomingCallStarted() {
            sendCallStateEvent(true);
        }
        private void onOutgoingCallStarted() {
            sendCallStateEvent(true);
        }
        private void onIncomingCallEnded() {
            sendCallStateEvent(false);
        }
        private void onOutgoingCallEnded() {
            sendCallStateEvent(false);
        }
        private void onMissedCall() {
            sendCallStateEvent(false);
        }
        public void onCallStateChanged(int state){
            if(lastState == state){
                //No change, debounce extra state changes
                return;
            }
            // Incoming answered call traced: RINGING sends true and sets isIncoming; OFFHOOK after
            // RINGING sends nothing; IDLE after OFFHOOK with isIncoming sends false. Outgoing:
            // IDLE to OFFHOOK clears isIncoming and sends true, then IDLE sends false.
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    isIncoming = true;
                    onIncomingCallStarted();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    if(lastState != TelephonyManager.CALL_STATE_RINGING){
                        isIncoming = false;
                        onOutgoingCallStarted();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if(lastState == TelephonyManager.CALL_STATE_RINGING){
                        //Ring but no pickup-  a miss
                        onMissedCall();
                    }
                    else if(isIncoming){
                        onIncomingCallEnded();
                    }
                    else{
                        onOutgoingCallEnded();
                    }
                    break;
            }
            // Updated only after the switch so each case above still compares against the previous
            // state.
            lastState = state;
        }
    }
    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 WritableMap params) {
        // Without an active bridge the event is only logged and dropped, not queued for later.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.d("VideoModule", "Waiting for CatalystInstance before sending event");
        }
    }


   @ReactMethod
    public void detachCallListener() {
        // With no current activity this returns before unregistering, leaving the receiver
        // registered.
        if(getCurrentActivity() == null) return;

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example on a second detach; the catch turns that into a log line.
            mReactContext.unregisterReceiver(this.phoneCallReceiver);
        } catch (Exception e){
            Log.e("VideoModule", "Receiver was already unregistered");
        }
    }
   @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "CFEventManager";
    }
}
