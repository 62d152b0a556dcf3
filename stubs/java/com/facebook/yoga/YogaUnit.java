// Stand-in for Yoga's YogaUnit (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

/**
 * Yoga puts UNDEFINED first, so every ordinal here is one lower than Yoga's.
 */
public enum YogaUnit {
    POINT, PERCENT, AUTO
}
