/*
 * Stand-in for Play services' Task (Play services builds that fit the support library are not
 * served here): a finished task holding either a result or the exception that ended it, the
 * members the app calls. A listener added to it is called at once, on the caller's thread.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    /** A task that finished with result, or, when exception is not null, failed with it. */
    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public TResult getResult() {
        if (mException != null) {
            throw new IllegalStateException("the task failed", mException);
        }
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
