/*
 * Android checks for runtime permissions, network connectivity and night mode, each returning a
 * boolean. The permission methods loop over the given array and stop at the first permission that
 * decides the answer, so their results for an empty array differ: isAnyDenied and
 * shouldShowAnyRationale return false, while isPermitted and shouldShowAllRationale return true.
 */
package de.elbetec.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.elbetec.libs.common.CommonUtils;

public class UtilsOS {

    public static boolean isAnyDenied(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Only an explicit PERMISSION_DENIED counts here, whereas isPermitted treats anything
            // other than PERMISSION_GRANTED as not permitted.
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                Log.d("UtilsOS", "isAnyDenied " + permission + ": true");
                return true;
            } else {
                Log.d("UtilsOS", "isAnyDenied " + permission + ": false");
            }
        }
        return false;
    }

    /**
     * The application context is obtained through CommonUtils instead of a parameter, and any
     * exception along the way is printed and turned into false.
     */
    public static boolean isDarkModeActive() {
        try {
            Context application = CommonUtils.getApplicationUsingReflection();
            // The mask keeps only the night bits of uiMode, so the other mode bits stored
            // alongside them do not affect the switch below.
            int nightModeFlags = application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is reported as no network instead of causing a null
        // dereference.
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network can be active without being connected, so both checks are required.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isPermitted(Context context, String[] permissions) {
        for (String permission : permissions)
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static boolean shouldShowAllRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Every permission must want a rationale, so the loop stops at the first one that does
            // not.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                Log.d("UtilsOS", "shouldShowAllRationale for " + permission + ": false");
                return false;
            } else {
                Log.d("UtilsOS", "shouldShowAllRationale for " + permission + ": true");
            }
        }
        return true;
    }

    public static boolean shouldShowAnyRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // One permission that wants a rationale is enough, and the rest are skipped.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

}
