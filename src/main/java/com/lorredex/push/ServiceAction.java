package com.lorredex.push;

/**
 * Commands for the push service.
 */
public enum ServiceAction {
    START, RESTART, STOP
}
