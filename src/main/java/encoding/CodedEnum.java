package encoding;

/**
 * An enum whose values carry a numeric code.
 */
public interface CodedEnum {
  /** @return The code for this Enum value. */
  int getCode();
}
