/*
 * Package-private enum of three message kinds: message, event and track.
 */
package com.lorredex.push;

enum MessageType {
    message, event, track
}
