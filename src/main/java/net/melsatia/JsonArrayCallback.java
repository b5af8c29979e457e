/*
 * Turns a JSON array response into a list of models. Each element is converted by JsonConverter
 * and built into a model by the repository, and the list goes to the callback. A null response
 * yields an empty list, and errors pass straight through.
 */
package net.melsatia;

import remoting.RemoteAdapter;

import json.JsonConverter;
import rest.Repository;
import rest.SaveableModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class JsonArrayCallback<T extends SaveableModel> extends RemoteAdapter.ArrayResponseHandler {
    private final Repository<T> repository;
    private final ResponseCallback<T> callback;

    public JsonArrayCallback(Repository<T> repository, ResponseCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONArray response) {
        List<T> list = new ArrayList<>();
        if (response != null) {
            for (int i = 0; i < response.length(); i++)
                list.add(repository.createModel(JsonConverter.fromJson(response.optJSONObject(i))));
        }
        callback.onSuccess(list);
    }

    @Override
    public final void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
