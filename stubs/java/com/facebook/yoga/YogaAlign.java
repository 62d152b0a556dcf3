// Stand-in for Yoga's YogaAlign (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaAlign {
    FLEX_START, CENTER, FLEX_END, STRETCH
}
