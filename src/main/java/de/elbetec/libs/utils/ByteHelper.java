package de.elbetec.libs.utils;

public class ByteHelper {

    /**
     * a followed by b, e.g. iv || cipher.
     */
    public static byte[] concatenate(byte[] a, byte[] b) {
        // Either array may be empty; the result length is always the sum.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
