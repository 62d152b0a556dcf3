// Stand-in for OkHttp's MultipartBody.Builder under its obfuscated name: c(type) sets the type,
// a(name, value) adds a form field, c is the list of parts and b() builds OkHttp's MultipartBody.
package Z2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class s_2 {

    public final List<MultipartBody.Part> c = new ArrayList<>();
    private MediaType type = MultipartBody.MIXED;

    public s_2 c(MediaType type) {
        // Non-multipart types fail only in b(), unlike OkHttp's setType.
        this.type = type;
        return this;
    }

    public s_2 a(String name, String value) {
        c.add(MultipartBody.Part.createFormData(name, value));
        return this;
    }

    public MultipartBody b() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(type);
        for (MultipartBody.Part part : c) {
            builder.addPart(part);
        }
        return builder.build();
    }
}
