/* Stand-in for Play Core split install (it installs only through the Play Store). */
package com.google.android.play.core.splitinstall;

import java.util.List;

public class SplitInstallSessionState {
    private final int mStatus;
    private final List<String> mModuleNames;

    SplitInstallSessionState(int status, List<String> moduleNames) {
        mStatus = status;
        mModuleNames = moduleNames;
    }

    public int status() {
        return mStatus;
    }

    public List<String> moduleNames() {
        return mModuleNames;
    }
}
