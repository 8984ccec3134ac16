/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

/** A kind of session beyond Cast's own; the stand-in has none. */
public abstract class SessionProvider {
}
