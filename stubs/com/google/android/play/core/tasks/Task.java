/* Stand-in for Play Core split install (it installs only through the Play Store). */
package com.google.android.play.core.tasks;

/** A task that went through: the stand-in's installs never fail, so no failure listener runs. */
public class Task<T> {
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
