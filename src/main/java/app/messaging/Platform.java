package app.messaging;

import encoding.CodedEnum;

/**
 * An enumeration defining the platform a message belongs to.
 */
public enum Platform implements CodedEnum {
  /** An unknown operating system. */
  UNKNOWN_OS(0),

  /** The Android operation system. */
  ANDROID(1),

  /** The iOS operating system. */
  IOS(2),

  /** The Web platform. */
  WEB(3);

  /**
   * The code returned by getCode; 0 is reserved for an unknown platform, and each value has a
   * distinct code.
   */
  public final int number;

  /** @return The code for this Enum value. */
  @Override
  public final int getCode() {
    return this.number;
  }

  /** @param i The code of this Enum element. */
  private Platform(int i) {
    this.number = i;
  }
}
