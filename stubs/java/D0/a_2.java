// Stand-in for two classes R8 merged under one name: SoLoader's SysUtil (a0 = isSupportedDirectLoad)
// and OkHttp's MediaType.Companion (f0 = toMediaTypeOrNull), handing on to OkHttp's MediaType.
package D0;

import android.content.Context;

import okhttp3.MediaType;

public class a_2 {

    // No native library loads on this host, so none loads directly from the APK either.
    public static boolean a0(Context context, int appType) {
        return false;
    }

    public static MediaType f0(String mediaType) {
        return mediaType == null ? null : MediaType.parse(mediaType);
    }
}
