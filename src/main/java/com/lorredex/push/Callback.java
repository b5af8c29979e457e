package com.lorredex.push;

/**
 * Result of an asynchronous client call: exactly one of the two methods is called.
 */
public interface Callback<T> {

    void onSuccess(T value);

    /**
     * Receives the error that ended the call.
     */
    void onFailure(Throwable value);
}
