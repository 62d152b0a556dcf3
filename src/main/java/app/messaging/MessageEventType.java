package app.messaging;

import encoding.CodedEnum;

/**
 * An enum defining different event triggered for messages delivery.
 */
public enum MessageEventType implements CodedEnum {
  /** An unknown event type. */
  UNKNOWN_EVENT(0),

  /** An event triggered when a message is delivered. */
  MESSAGE_DELIVERED(1),

  /** An event triggered when a message is opened. */
  MESSAGE_OPEN(2);

  /**
   * The code returned by getCode; values are 0 to 2, with 0 meaning the event type is unknown.
   */
  public final int number;

  /** @return The code for this Enum value. */
  @Override
  public final int getCode() {
    return this.number;
  }

  /** @param i The code of this Enum element. */
  private MessageEventType(int i) {
    this.number = i;
  }
}
