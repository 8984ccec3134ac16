/* Stand-in for Play Core split install (it installs only through the Play Store). */
package com.google.android.play.core.splitinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installing keeps the modules' names as installed for the app (in its preferences) and tells the
 * listeners, on the main looper, that the session went through to installed.
 */
public class SplitInstallManager {
    private static final String STORE = "split_install";
    private static final String INSTALLED = "installed";

    private final SharedPreferences mStore;
    private final CopyOnWriteArrayList<SplitInstallStateUpdatedListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    SplitInstallManager(Context context) {
        mStore = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(mStore.getStringSet(INSTALLED, new HashSet<>()));
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        mListeners.remove(listener);
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        List<String> modules = request.getModuleNames();
        // Only DOWNLOADING and then INSTALLED reach the listeners, and nothing is downloaded. Play
        // Core also reports steps such as PENDING, DOWNLOADED and INSTALLING.
        mMainHandler.post(() -> tell(new SplitInstallSessionState(SplitInstallSessionStatus.DOWNLOADING, modules)));
        mMainHandler.post(() -> {
            install(modules);
            tell(new SplitInstallSessionState(SplitInstallSessionStatus.INSTALLED, modules));
        });
        return new Task<>();
    }

    public Task<Void> deferredInstall(List<String> moduleNames) {
        // The names count as installed at once, unlike Play Core, which installs deferred modules
        // later in the background.
        install(moduleNames);
        return new Task<>();
    }

    private void install(List<String> moduleNames) {
        Set<String> installed = getInstalledModules();
        installed.addAll(moduleNames);
        mStore.edit().putStringSet(INSTALLED, installed).apply();
    }

    private void tell(SplitInstallSessionState state) {
        for (SplitInstallStateUpdatedListener listener : mListeners) {
            listener.onStateUpdate(state);
        }
    }
}
