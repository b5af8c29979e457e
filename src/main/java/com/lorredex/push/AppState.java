/*
 * Lifecycle states posted to PushEventHandler, which acts on six of them.
 */
package com.lorredex.push;

public enum AppState {
    LAUNCH, REGISTERED, PROTECTED_GRANT_NEEDED, INSTALL, FOREGROUND, BACKGROUND, INITIALIZED, REGISTERING
}
