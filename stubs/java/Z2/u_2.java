// Stand-in for OkHttp's MultipartBody under its obfuscated name: f is the multipart/form-data type.
package Z2;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class u_2 {

    public static final MediaType f = MultipartBody.FORM;
}
