// Stand-in for Yoga's YogaOverflow (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

/**
 * Yoga also has HIDDEN between VISIBLE and SCROLL, so SCROLL's ordinal here is 1, not 2.
 */
public enum YogaOverflow {
    VISIBLE, SCROLL
}
