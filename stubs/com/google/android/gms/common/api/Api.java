package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (served, but its client needs the Play services app, which
 * this device lacks): names an API a GoogleApiClient uses.
 */
public class Api {
}
