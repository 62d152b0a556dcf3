// Stand-in for Tink's util.Bytes, handing on to it.
package bytes;

import com.google.crypto.tink.util.Bytes;

public class ByteSequence {

    public final Bytes bytes;

    private ByteSequence(Bytes bytes) {
        this.bytes = bytes;
    }

    public static ByteSequence copyFrom(byte[] data) {
        return new ByteSequence(Bytes.copyFrom(data));
    }
}
