package fit.cure.android.locationSettings;

/**
 * Implemented by whatever can show the alert that PermissionUtils uses once the permission can no
 * longer be requested directly.
 */
public interface SnackBarShowable {

    /**
     * Alert to show if the user has denied a required permission.
     *
     * @param text Location Permission required
     */

    public void showPermissionAlert(String  text);
}
