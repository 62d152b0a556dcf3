// Stand-in for androidx ActivityCompat (an AAR) under its obfuscated name: c = requestPermissions.
package l;

import android.app.Activity;

public class d_2 {

    public static void c(Activity activity, String[] permissions, int requestCode) {
        // Calls Activity directly, with none of ActivityCompat's checks for null or empty
        // permission names.
        activity.requestPermissions(permissions, requestCode);
    }
}
