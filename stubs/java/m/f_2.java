// Stand-in for androidx ContextCompat (an AAR) under its obfuscated name: a = checkSelfPermission.
package m;

import android.content.Context;

public class f_2 {

    public static int a(Context context, String permission) {
        // No POST_NOTIFICATIONS case below API 33, which ContextCompat answers from whether
        // notifications are enabled.
        return context.checkSelfPermission(permission);
    }
}
