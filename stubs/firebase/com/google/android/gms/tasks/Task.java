/*
 * Stand-in for Google Play services' Task (called members only): Google Play services can't be had
 * here. A task is completed once, with a result or an exception; listeners run on the main thread,
 * as the real ones do, whether they were added before or after completion.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** Completes the task; only the first call counts. */
    public void finish(T value, Exception error) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) return;
            complete = true; result = value; exception = error;
            run = new ArrayList<>(waiting); waiting.clear();
        }
        for (Runnable listener : run) main.post(listener);
    }

    public synchronized boolean isComplete() { return complete; }
    public synchronized boolean isSuccessful() { return complete && exception == null; }
    public synchronized T getResult() { return result; }
    public synchronized Exception getException() { return exception; }

    private Task<T> listen(Runnable listener) {
        synchronized (this) { if (!complete) { waiting.add(listener); return this; } }
        main.post(listener);
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) { return listen(() -> listener.onComplete(this)); }
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return listen(() -> { if (isSuccessful()) listener.onSuccess(getResult()); });
    }
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return listen(() -> { if (!isSuccessful()) listener.onFailure(getException()); });
    }
}
