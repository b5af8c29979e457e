/*
 * Single-value enum naming the device-id-change kind of device event.
 */
package com.lorredex.push;

public enum DeviceEventType {
    DeviceIdChange
}
