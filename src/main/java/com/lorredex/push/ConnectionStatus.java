/*
 * Connection states. PushEventHandler acts on CONNECTED, CONNECTING and SOCKET_TIMEOUT and clears
 * its flags for the rest.
 */
package com.lorredex.push;

public enum ConnectionStatus {
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    SOCKET_TIMEOUT
}
