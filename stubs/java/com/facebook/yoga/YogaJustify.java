// Stand-in for Yoga's YogaJustify (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaJustify {
    /**
     * Lacks Yoga's SPACE_AROUND and SPACE_EVENLY.
     */
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN
}
