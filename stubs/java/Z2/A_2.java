// Stand-in for the request body OkHttp's File.asRequestBody(contentType) makes, under its obfuscated
// name; it hands on to that body.
package Z2;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class A_2 extends RequestBody {

    private final RequestBody body;

    public A_2(MediaType contentType, File file) {
        this.body = RequestBody.create(file, contentType);
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}
