package rest;

import net.melsatia.JsonObjectCallback;
import net.melsatia.ObjectCallback;

import remoting.RemoteAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The models of one name on the server, under the path "<name>s/".
 */
public class Repository<T extends SaveableModel> {

    final RestAdapter adapter;
    private final String name;

    Repository(RestAdapter adapter, String name) {
        this.adapter = adapter;
        this.name = name;
    }

    String getPath() {
        // Example: "installation" gives "installations/". The trailing slash lets an id or a
        // method name be appended directly.
        return name + "s/";
    }

    /**
     * The model is always a plain SaveableModel. The cast holds only where T is SaveableModel
     * itself, as with repositories from RestAdapter.createRepository.
     */
    @SuppressWarnings("unchecked")
    public T createModel(Map<String, ?> properties) {
        SaveableModel model = new SaveableModel(this);
        if (properties != null)
            model.putAll(properties);
        return (T) model;
    }

    /**
     * Calls a method of the repository itself, such as "verifications/requestCode".
     */
    public void invokeStaticMethod(String method, Map<String, ?> parameters, RemoteAdapter.ResponseHandler handler) {
        adapter.request("POST", getPath() + method, parameters, handler);
    }

    /**
     * Asks the server to make a code for the mobile number and send it there.
     */
    public void requestCode(String mobile, ObjectCallback<T> callback) {
        Map<String, Object> parameters = new HashMap<>();
        // The mobile number goes out under the key "userId".
        parameters.put("userId", mobile);
        invokeStaticMethod("requestCode", parameters, new JsonObjectCallback<>(this, callback));
    }
}
