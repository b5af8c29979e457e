/*
 * Builds the installation record with its device type and the stored id, lets setters add fields,
 * and saves through SaveableModel. After a successful save, onSaved writes the id back to
 * preferences, encrypted. The remaining calls POST to the installation's path plus "<id>/<method>"
 * and map the raw answer onto Callback. For example, addTag on installation 7 posts {"tags":[...]}
 * to "installations/7/addTags".
 */
package rest;

import android.content.Context;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;

import net.melsatia.CompletionCallback;
import net.melsatia.RequestInterceptor;

import remoting.RemoteAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * This device's installation on the server. Its id is kept in the client's preferences, encrypted,
 * as a JSON array of one string, where AdpPushClient.getInstallationId reads it.
 */
public class Installation extends SaveableModel {

    public static final String SHARED_PREFERENCES_NAME = "com.lorredex.push.installation";

    private final Context context;

    public Installation(Context context, RestAdapter adapter) {
        super(adapter.createRepository("installation"));
        this.context = context;
        put("deviceType", "android");
        // When no id is stored this puts null, so the first save POSTs to create the installation
        // and saves after that PUT to the id.
        put("id", AdpPushClient.get().getInstallationId());
    }

    public void setAppId(String appId) {
        put("appId", appId);
    }

    public void setAppVersion(String appVersion) {
        put("appVersion", appVersion);
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setSubscriptions(String[] subscriptions) {
        // Arrays.asList wraps the array without copying, so later changes to the array show up in
        // what is sent; a null array throws.
        put("subscriptions", Arrays.asList(subscriptions));
    }

    public void setDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    public void setAdId(String adId) {
        put("adId", adId);
    }

    public void setAdIdEnabled(Boolean adIdEnabled) {
        put("adIdEnabled", adIdEnabled);
    }

    public void save(Map<String, ?> properties, CompletionCallback callback, RequestInterceptor interceptor) {
        // Given properties overwrite same-named ones and stay on the model after the save.
        putAll(properties);
        save(callback, interceptor);
    }

    @Override
    protected void onSaved() {
        AdpPushClient client = AdpPushClient.get();
        // Id 7 is stored as the encrypted text of ["7"]. This runs on the request's pool thread,
        // and apply writes to disk asynchronously.
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("installationId", client.encrypt(new JSONArray().put(String.valueOf(getId())).toString()))
                .apply();
    }

    public void userInfo(String installationId, HashMap<String, Object> userInfo, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userInfo", userInfo);
        // Uses the installationId argument, not this model's id, so it can target an installation
        // other than the one loaded here.
        invoke(installationId, "userInfo", body, callback);
    }

    public void addTag(String[] tags, Callback callback) {
        invoke(getId(), "addTags", tagsBody(tags), callback);
    }

    public void removeTag(String[] tags, Callback callback) {
        invoke(getId(), "removeTags", tagsBody(tags), callback);
    }

    public void events(Map<String, Object> attributes, Callback callback) {
        invoke(getId(), "events", attributes, callback);
    }

    private static Map<String, Object> tagsBody(String[] tags) {
        Map<String, Object> body = new HashMap<>();
        body.put("tags", Arrays.asList(tags));
        return body;
    }

    /**
     * Calls a method of the installation with that id; fails at once while there is no id yet.
     */
    private void invoke(Object id, String method, Map<String, ?> body, final Callback callback) {
        // Without an id, the callback fails at once on the caller's thread; otherwise it is
        // answered later on a pool thread.
        if (id == null) {
            callback.onFailure(new IllegalStateException("Installation is not registered yet"));
            return;
        }
        // The answer is passed to the callback as raw text, without parsing.
        repository.adapter.request("POST", repository.getPath() + id + "/" + method, body, new RemoteAdapter.StringCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }
}
