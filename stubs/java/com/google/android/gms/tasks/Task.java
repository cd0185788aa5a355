// Stand-in for Google Play services' Task: the outcome of a call, a result or an exception,
// handed to the listeners added for it.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Task<TResult> {
    @Nullable
    private final TResult result;
    @Nullable
    private final Exception exception;

    Task(@Nullable TResult result, @Nullable Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The task is already complete, so a successful task calls the listener at once.
     */
    @NonNull
    public Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /**
     * The task is already complete, so a failed task calls the listener at once.
     */
    @NonNull
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
