/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/** Builds the ReactApplicationContext and every package's modules and view managers, once. */
public class ReactInstanceManager {
    private final ReactApplicationContext mContext;
    private final List<NativeModule> mModules = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            mModules.addAll(reactPackage.createNativeModules(mContext));
            mViewManagers.addAll(reactPackage.createViewManagers(mContext));
        }
        mContext.setNativeModules(mModules);
    }

    /**
     * Never null in this stub, because the constructor builds the context eagerly. React Native's
     * returns null until its context has been created.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public List<NativeModule> getNativeModules() {
        return mModules;
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }
}
