package de.elbetec.libs.encryption.asymmetric.instance;

import java.io.IOException;
import java.math.BigInteger;

/**
 * One DER object read by DerParser: its tag byte and its content bytes.
 */
public class Asn1Object {

  private final int tag;
  private final byte[] value;

  public Asn1Object(int tag, byte[] value) {
    this.tag = tag;
    this.value = value;
  }

  /**
   * The tag number without the class and constructed bits, e.g. 16 for a SEQUENCE, 2 for an
   * INTEGER.
   */
  public int getType() {
    // The low five bits hold the tag number.
    return tag & 0x1F;
  }

  /**
   * A parser over the content of a constructed object such as a SEQUENCE.
   */
  public DerParser getParser() throws IOException {
    // 0x20 is the constructed bit. Primitive content, such as an INTEGER's, cannot be read as a
    // sequence of objects.
    if ((tag & 0x20) == 0) {
      throw new IOException("Invalid DER: can't parse primitive entity");
    }
    return new DerParser(value);
  }

  public BigInteger getInteger() throws IOException {
    if (getType() != 2) {
      throw new IOException("Invalid DER: object is not integer");
    }
    // Two's-complement and big-endian: a leading 00 keeps a high-bit value positive, e.g. 00 FF is
    // 255. Empty content throws NumberFormatException.
    return new BigInteger(value);
  }
}
