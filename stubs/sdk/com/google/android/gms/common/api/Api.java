/*
 * Stand-in for Google Play services' Api: identifies an API that a GoogleApiClient is built with;
 * O is the type of the options given with it.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
