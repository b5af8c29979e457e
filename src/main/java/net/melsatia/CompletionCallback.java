/*
 * Callback for an operation that either succeeds without a value or fails with an error.
 */
package net.melsatia;

public interface CompletionCallback {
    void onSuccess();

    void onError(Throwable error);
}
