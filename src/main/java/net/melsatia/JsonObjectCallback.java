/*
 * Turns a JSON object response into one model, built by the repository from JsonConverter's
 * conversion. A null response passes null to the callback, and errors pass straight through.
 */
package net.melsatia;

import remoting.RemoteAdapter;

import json.JsonConverter;
import rest.Repository;
import rest.SaveableModel;

import org.json.JSONObject;

public final class JsonObjectCallback<T extends SaveableModel> extends RemoteAdapter.ObjectResponseHandler {
    private final Repository<T> repository;
    private final ObjectCallback<T> callback;

    public JsonObjectCallback(Repository<T> repository, ObjectCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        if (response == null)
            callback.onSuccess(null);
        else
            callback.onSuccess(repository.createModel(JsonConverter.fromJson(response)));
    }

    @Override
    public final void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
