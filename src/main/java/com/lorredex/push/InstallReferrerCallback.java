/*
 * Receives the install referrer string plus its click and install-begin timestamps in seconds.
 */
package com.lorredex.push;

public interface InstallReferrerCallback {

    void onInstallReferrerRead(String installReferrer, long clickTime, long installTime);
}
