// Plain stand-in for OkHttp's Exchange under its obfuscated name: d is its codec.
package d3;

import okhttp3.internal.http.ExchangeCodec;

public class d_2 {

    public ExchangeCodec d;
}
