package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (not served in a version that fits): the key of one
 * service a GoogleApiClient is built with; O is the type of the options it takes.
 */
public final class Api<O> {
}
