package app.messaging;

import encoding.CodedEnum;

/**
 * The type of a message.
 */
public enum MessageType implements CodedEnum {
  /**
   * An unknown message type.
   */
  UNKNOWN(0),

  /**
   * Code 1; UNKNOWN keeps 0 so an unset code maps to it.
   */
  DATA_MESSAGE(1),

  TOPIC(2),

  /**
   * Code 3 is the highest; adding a type needs the next unused code.
   */
  DISPLAY_NOTIFICATION(3);

  public final int number;

  /** @return The code for this Enum value. */
  @Override
  public final int getCode() {
    return this.number;
  }

  /** @param i The code of this Enum element. */
  private MessageType(int i) {
    this.number = i;
  }
}
