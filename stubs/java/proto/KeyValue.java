// Stand-in for the protobuf ByteString a Tink key proto's getKeyValue() gives (the code names no type
// for it): size() and l() = toByteArray(), handing on to Tink's shaded ByteString.
package proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;

public class KeyValue {

    private final ByteString bytes;

    public KeyValue(ByteString bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.size();
    }

    public byte[] l() {
        return bytes.toByteArray();
    }
}
