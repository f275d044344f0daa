/*
 * Stand-in for Play services' OnCompleteListener (not served here): called with the task once it
 * has finished.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
