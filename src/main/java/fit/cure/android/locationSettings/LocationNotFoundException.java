package fit.cure.android.locationSettings;

/**
 * Thrown when no location is known yet.
 */
public class LocationNotFoundException extends Exception {
}
