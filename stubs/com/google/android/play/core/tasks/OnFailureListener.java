/* Stand-in for Play Core split install (it installs only through the Play Store). */
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
