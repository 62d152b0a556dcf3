// Stand-in for androidx ActivityCompat.shouldShowRequestPermissionRationale (an AAR) under the name
// UtilsOS uses.
package activity;

import android.app.Activity;

public class RationaleChecker {

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
