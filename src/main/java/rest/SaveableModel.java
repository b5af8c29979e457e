package rest;

import json.JsonConverter;
import json.ModelMapper;

import net.melsatia.CompletionCallback;
import net.melsatia.RequestInterceptor;

import remoting.RemoteAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A model of a repository, kept as a map of properties: created on the server by its first save,
 * updated by later ones, and destroyed by id.
 */
public class SaveableModel {

    final Repository<?> repository;
    /**
     * The id is kept here under "id" like any other property.
     */
    private final Map<String, Object> properties = new HashMap<>();

    SaveableModel(Repository<?> repository) {
        this.repository = repository;
    }

    public Object getId() {
        return properties.get("id");
    }

    public void put(String name, Object value) {
        properties.put(name, value);
    }

    public void putAll(Map<String, ?> values) {
        properties.putAll(values);
    }

    /**
     * A read-only view, so later puts show in it.
     */
    public Map<String, Object> toMap() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * The interceptor, if any, may change the data before it is sent.
     */
    public void save(final CompletionCallback callback, RequestInterceptor interceptor) {
        // Nulls are dropped and empty strings kept, so a save never sends a null. The map is new,
        // so an interceptor that changes it leaves properties untouched.
        Map<String, Object> data = ModelMapper.getProperties(this, false, true);
        Map<String, ?> body = interceptor == null ? data : interceptor.beforeSendingRequest(data);
        // With no id this is a POST to "installations/". With id 42 it is a PUT to
        // "installations/42".
        Object id = getId();
        repository.adapter.request(id == null ? "POST" : "PUT", repository.getPath() + (id == null ? "" : id), body,
                new RemoteAdapter.ObjectResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The server's answer is merged in, so an id given by a POST makes the
                        // next save a PUT. An empty answer merges nothing, but onSaved and the
                        // callback still run.
                        Map<String, Object> saved = JsonConverter.fromJson(response);
                        if (saved != null)
                            putAll(saved);
                        // onSaved runs before the callback, so the callback sees whatever onSaved
                        // stored.
                        onSaved();
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
    }

    /**
     * Called after a save succeeded, with the server's properties taken in.
     */
    protected void onSaved() {
    }

    public void destroy(final CompletionCallback callback) {
        // The response body is ignored; any status below 400 counts as success.
        repository.adapter.request("DELETE", repository.getPath() + getId(), null, new RemoteAdapter.StringCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }
}
