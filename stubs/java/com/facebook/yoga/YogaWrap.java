// Stand-in for Yoga's YogaWrap (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

/**
 * Yoga also has WRAP_REVERSE, which this stub lacks.
 */
public enum YogaWrap {
    NO_WRAP, WRAP
}
