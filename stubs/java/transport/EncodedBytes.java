// Stand-in for datatransport's EncodedPayload: payload bytes and their encoding.
package transport;

import encoding.PayloadEncoding;

public class EncodedBytes {

    public final PayloadEncoding encoding;
    public final byte[] bytes;

    public EncodedBytes(PayloadEncoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }
}
