// Stand-in for Yoga's YogaPositionType (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaPositionType {
    RELATIVE, ABSOLUTE
}
