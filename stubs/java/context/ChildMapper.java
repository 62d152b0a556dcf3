// Stand-in for androidx ContextCompat.checkSelfPermission (an AAR) under the name UtilsOS uses.
package context;

import android.content.Context;

public class ChildMapper {

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
