/* Stand-in for Google Play services common (it needs the Play services app), shared by the location and Cast stand-ins. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that may come later; its callback runs on the main looper once both are there. */
public class PendingResult<R extends Result> {
    private R mResult;
    private ResultCallback<? super R> mCallback;

    public PendingResult() {
    }

    public PendingResult(R result) {
        mResult = result;
    }

    public synchronized void setResult(R result) {
        mResult = result;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        mCallback = callback;
        deliver();
    }

    private void deliver() {
        if (mResult == null || mCallback == null) return;
        final R result = mResult;
        final ResultCallback<? super R> callback = mCallback;
        mCallback = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
