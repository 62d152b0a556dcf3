// Stand-in for Yoga's YogaDisplay (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaDisplay {
    FLEX, NONE
}
