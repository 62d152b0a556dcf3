// Stand-in for SoLoader (com.facebook.soloader.SoLoader, an AAR) under its obfuscated name, with the
// members of SoLoader.init that MyApplication has inlined. Nothing native is loaded on this host:
// initialisation only records that it ran.
package a0;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class r_2 {

    // the default deny list of libraries never to load
    public static final String[] k = new String[0];
    // the app type stored by f()
    public static int m;

    private static boolean initialized;

    // isInitialized
    public static boolean i() {
        return initialized;
    }

    // getAppType: 1 for an ordinary app, 2 for a system app, 3 for an updated system app
    public static int f(Context context) {
        int flags = context.getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return 3;
        }
        return (flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 2 : 1;
    }

    // initSoLoader
    public static void g() {
    }

    // initSoSources
    public static void h(Context context, int flags, String[] denyList) {
        initialized = true;
    }
}
