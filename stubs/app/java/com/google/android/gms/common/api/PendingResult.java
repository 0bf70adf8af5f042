/*
 * Stand-in for Google Play services (location): the real client only talks over IPC to the Play
 * services app of a phone, which does not exist here. Only the members the plugins call; the work
 * is done with the platform LocationManager, and answers come on the main looper.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result known when the call was made, handed to its callback on the main looper.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
