/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's Cast entry, built once per application from the options provider whose class
 * the manifest names; tells the state listeners when a session connects or ends.
 */
public class CastContext {
    static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    static final int NOT_CONNECTED = 2;
    static final int CONNECTING = 3;
    static final int CONNECTED = 4;

    private static CastContext sInstance;

    private final Context mApplicationContext;
    private final CastOptions mCastOptions;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mCastStateListeners = new CopyOnWriteArrayList<>();

    private CastContext(Context applicationContext, CastOptions castOptions) {
        mApplicationContext = applicationContext;
        mCastOptions = castOptions;
    }

    /**
     * Unlike the real method, this one does not throw when called off the main thread, and it
     * builds a fresh instance when given a different application context, where the real one keeps
     * a single instance.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != application) {
            sInstance = new CastContext(application, optionsProvider(application).getCastOptions(application));
        }
        return sInstance;
    }

    private static OptionsProvider optionsProvider(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (className == null) {
                throw new IllegalStateException("The manifest has no " + OPTIONS_PROVIDER_CLASS_NAME_KEY + " meta-data");
            }
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build the Cast options provider", e);
        }
    }

    public void addCastStateListener(CastStateListener listener) {
        mCastStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    void castStateChanged(int newState) {
        for (CastStateListener listener : mCastStateListeners) {
            listener.onCastStateChanged(newState);
        }
    }
}
