package fit.cure.android.locationSettings;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fit.cure.android.SharedPreferences.SharedPreferenceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Permission Util helper class
 */

public class PermissionUtils {

    /**
     * Eager singleton. permissionIdSet lasts only for the process, while the "has_asked" flag
     * persists in shared preferences.
     */
    private static PermissionUtils ourInstance = new PermissionUtils();
    private Set<String> permissionIdSet=new HashSet<>();

    public static PermissionUtils getInstance() {
        return ourInstance;
    }

    private PermissionUtils() {
    }


    /**
     * @param alertMessage null to skip the alert when the permission was already requested
     * @return whether the permission is already granted
     */
    public boolean isPermissionGranted(Activity activity, String permission, String[] permissions, String alertMessage, int requestCode, SnackBarShowable snackBarShowable) {

        if (ContextCompat.checkSelfPermission(activity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {


            //generate a different permissionId for different request
            //to identify if the permission request repeated for the same permission set
            String permissionId="";
            for(String permissionString :permissions){
                permissionId+=permissionString;
            }

            //notified already
            if(permissionIdSet.contains(permissionId) && alertMessage==null){
                return false;
            }


            // A rationale is shown after an earlier denial that can still be asked again, so ask
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {

                ActivityCompat.requestPermissions(activity,permissions,
                        requestCode);
                permissionIdSet.add(permissionId);
            }

            else {
                // With no rationale, either the user was never asked or asking is blocked. The
                // stored flag tells these apart: ask the first time, and afterwards show the alert
                // if a message was given.
                boolean hasAsked = SharedPreferenceUtils.getInstance(activity).getBoolean(permissionId + "has_asked", false);
                if (!hasAsked) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    SharedPreferenceUtils.getInstance(activity).putBoolean(permissionId + "has_asked", true);
                    permissionIdSet.add(permissionId);
                } else if (alertMessage != null) {
                    snackBarShowable.showPermissionAlert(alertMessage);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates the grant result of the requestPermission callback
     *
     * @return whether at least one permission was granted
     */
    public boolean validateGrantResults(Activity activity, String[] permissions, int[] grantResults) {

        // True as soon as any entry is granted. An empty array gives false.
        boolean result=false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                result=true;
                String permissionId=permissions[i];
                break;
            }
        }
        return result;

    }

}
