/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the current activity, the listeners and the modules; the events that modules and views
 * emit reach whoever plays the JavaScript side through {@link JSEventListener}.
 */
public class ReactContext extends ContextWrapper {

    /** The JavaScript side: a device event has the target tag -1, a view event the view's id. */
    public interface JSEventListener {
        void onEvent(int targetTag, String eventName, Object data);
    }

    private final CopyOnWriteArrayList<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<JSEventListener> mJSEventListeners = new CopyOnWriteArrayList<>();
    private List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;
    private boolean mResumed;

    public ReactContext(Context base) {
        super(base);
    }

    public void setNativeModules(List<NativeModule> modules) {
        mNativeModules = modules;
    }

    /**
     * Always true in this stub, unlike React Native, which answers false before its bridge
     * instance is set up and after it is torn down.
     */
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public boolean hasCurrentActivity() {
        return mCurrentActivity != null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public void addJSEventListener(JSEventListener listener) {
        mJSEventListeners.add(listener);
    }

    public void removeJSEventListener(JSEventListener listener) {
        mJSEventListeners.remove(listener);
    }

    /** RCTDeviceEventEmitter and RCTEventEmitter hand their events to the JavaScript side. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // React Native hands out a proxy for any registered JavaScript module interface. This stub
        // knows only these two and throws for every other interface.
        Object module;
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            module = (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> sendToJS(-1, eventName, data);
        } else if (jsInterface == RCTEventEmitter.class) {
            module = (RCTEventEmitter) (targetTag, eventName, event) -> sendToJS(targetTag, eventName, event);
        } else {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(module);
    }

    private void sendToJS(int targetTag, String eventName, Object data) {
        for (JSEventListener listener : mJSEventListeners) {
            listener.onEvent(targetTag, eventName, data);
        }
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        if (mResumed) {
            // As the host does, a listener added while resumed hears of it once the caller is done.
            UiThreadUtil.runOnUiThread(listener::onHostResume);
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.remove(listener);
    }

    public void onHostCreate(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
            for (LifecycleEventListener listener : mLifecycleEventListeners) {
                listener.onHostDestroy();
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
