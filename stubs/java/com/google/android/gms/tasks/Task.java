// Stand-in for Play services' Task: the result of a finished job, handed to the listeners
// added to it. The stand-in's tasks are finished when they are made, so each listener runs at
// once, on the thread that adds it.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) listener.onSuccess(getResult());
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (isComplete() && !isSuccessful()) listener.onFailure(getException());
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (isComplete()) listener.onComplete(this);
        return this;
    }
}
