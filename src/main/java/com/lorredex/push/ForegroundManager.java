/*
 * Counts resumed activities across the whole application: each resume adds one and each pause
 * removes one. Listeners hear only the transitions from zero to one and from one to zero. get
 * creates the manager, which registers itself for lifecycle callbacks, and replaces it when a
 * different Application is passed. The class name of the last resumed activity is kept even after
 * the app goes to the background.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activity lifecycle of the application: the app is in the foreground while one of its
 * activities is resumed, and listeners are told when that changes.
 */
final class ForegroundManager implements Application.ActivityLifecycleCallbacks {

    private static ForegroundManager instance;

    private final Application application;
    /**
     * Copy-on-write, so listeners can be added or cleared while a lifecycle callback is iterating
     * over them.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<>();
    private int resumed;
    private String activeActivityClassName;

    private ForegroundManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * One manager per application.
     */
    static synchronized ForegroundManager get(Context context) {
        Application application = (Application) context.getApplicationContext();
        // The Application is compared by identity; a new manager registers itself with the new
        // application.
        if (instance == null || instance.application != application) {
            instance = new ForegroundManager(application);
        }
        return instance;
    }

    void addListener(AppListener listener) {
        listeners.add(listener);
    }

    void removeListeners() {
        listeners.clear();
    }

    boolean isForeground() {
        return resumed > 0;
    }

    boolean isBackground() {
        return !isForeground();
    }

    String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivityClassName = activity.getClass().getName();
        // Post-increment: listeners fire only when the count goes from 0 to 1, not when a second
        // activity resumes while one is already resumed.
        if (resumed++ == 0) {
            for (AppListener listener : listeners) {
                listener.onBecameForeground(activity.getClass());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The guard keeps the count from going negative when a pause has no matching resume;
        // listeners fire only when the count drops to zero.
        if (resumed > 0 && --resumed == 0) {
            for (AppListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
