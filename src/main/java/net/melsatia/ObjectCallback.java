package net.melsatia;

/**
 * Result callback for operations that return one model.
 */
public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable error);
}
