package fit.cure.android.twilio;

import android.view.View;

import com.facebook.react.bridge.WritableMap;

/**
 * Sends a call view's events to JS.
 */
public interface IVideoViewEventEmitter {
    void pushEvent(View view, String name, WritableMap data);
}
