package net.melsatia;

import java.util.List;

/**
 * Result callback for operations that return a list of models.
 */
public interface ResponseCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable error);
}
