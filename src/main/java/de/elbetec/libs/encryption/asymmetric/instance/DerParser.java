package de.elbetec.libs.encryption.asymmetric.instance;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads DER-encoded ASN.1 objects one after another from a byte array: a one-byte tag, a short or
 * long form length, then the content.
 */
public class DerParser {

  private final byte[] data;
  /**
   * Index of the next unread byte. Each read() advances it past one whole object.
   */
  private int pos = 0;

  public DerParser(byte[] data) {
    this.data = data;
  }

  public Asn1Object read() throws IOException {
    if (pos >= data.length) {
      throw new IOException("Invalid DER: stream too short, missing tag");
    }
    int tag = data[pos++] & 0xFF;
    int length = readLength();
    // Compared by subtraction, so pos + length cannot overflow.
    if (length > data.length - pos) {
      throw new IOException("Invalid DER: stream too short, missing value");
    }
    // Copies the content, so the object shares no array with the parser.
    byte[] value = Arrays.copyOfRange(data, pos, pos + length);
    pos += length;
    return new Asn1Object(tag, value);
  }

  /**
   * Short form: one byte below 0x80 is the length. Long form: 0x80 | n, then n big-endian bytes
   * (at most 4).
   */
  private int readLength() throws IOException {
    if (pos >= data.length) {
      throw new IOException("Invalid DER: stream too short, missing length");
    }
    int first = data[pos++] & 0xFF;
    if ((first & 0x80) == 0) {
      return first;
    }
    int n = first & 0x7F;
    // Five or more bytes would not fit an int. n == 0 is the indefinite form, which DER does not
    // allow.
    if (n == 0 || n > 4 || n > data.length - pos) {
      throw new IOException("Invalid DER: bad length field");
    }
    int length = 0;
    for (int i = 0; i < n; i++) {
      length = (length << 8) | (data[pos++] & 0xFF);
    }
    // Four bytes with the top bit set, e.g. 80 00 00 00, wrap to a negative int.
    if (length < 0) {
      throw new IOException("Invalid DER: length too big");
    }
    return length;
  }
}
