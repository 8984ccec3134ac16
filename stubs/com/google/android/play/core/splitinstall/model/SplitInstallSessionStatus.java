/* Stand-in for Play Core split install (it installs only through the Play Store). */
package com.google.android.play.core.splitinstall.model;

public class SplitInstallSessionStatus {
    public static final int DOWNLOADING = 2;
    public static final int INSTALLED = 5;
    public static final int FAILED = 6;
}
