/* Stand-in for Google Play services common (it needs the Play services app): an API a GoogleApiClient is built with. */
package com.google.android.gms.common.api;

/** The stand-in APIs need no setup of their own, so an API is only a token. */
public final class Api {
}
