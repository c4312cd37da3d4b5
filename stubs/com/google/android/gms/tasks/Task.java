// Stand-in for the Play services Task (not served here): an already finished task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    // Finished with the result if exception is null, failed with the exception otherwise.
    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            // Play services throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException("the task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
