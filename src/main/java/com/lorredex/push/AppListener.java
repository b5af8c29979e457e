package com.lorredex.push;

/**
 * Told when the app as a whole comes to the foreground or goes to the background.
 */
public interface AppListener {

    /**
     * Receives the class of the activity whose resume brought the app forward.
     */
    void onBecameForeground(Class activityClass);

    void onBecameBackground();
}
