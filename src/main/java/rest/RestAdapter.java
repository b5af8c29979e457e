package rest;

import android.content.Context;

import com.lorredex.push.NetworkUtils;

import remoting.RemoteAdapter;

/**
 * The REST server of the push service: hands out repositories of its models.
 */
public class RestAdapter extends RemoteAdapter {

    public RestAdapter(Context context, String url) {
        super(context, url);
    }

    /**
     * Every call makes a new Repository; none are cached.
     */
    public Repository<SaveableModel> createRepository(String name) {
        return new Repository<>(this, name);
    }

    /**
     * True while the device has a network connection.
     */
    public boolean isConnected() {
        return NetworkUtils.isConnected(getApplicationContext());
    }
}
