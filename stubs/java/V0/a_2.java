// Stand-in for OkHttp's MultipartBody.Part.Companion under its obfuscated name: j = createFormData.
package V0;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class a_2 {

    public static MultipartBody.Part j(String name, String filename, RequestBody body) {
        return MultipartBody.Part.createFormData(name, filename, body);
    }
}
