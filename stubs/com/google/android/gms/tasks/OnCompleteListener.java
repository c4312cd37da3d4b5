// Stand-in for the Play services OnCompleteListener (not served here): told when a Task is done.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
