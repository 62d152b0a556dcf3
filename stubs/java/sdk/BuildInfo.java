// Stand-in for kotlin-stdlib's SDK-version lookup on Android: sdkVersion is the platform's API level.
package sdk;

import android.os.Build;

public class BuildInfo {

    public static final Integer sdkVersion = Build.VERSION.SDK_INT;
}
