// Stand-in for Yoga's YogaFlexDirection (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaFlexDirection {
    /**
     * Lacks Yoga's ROW_REVERSE.
     */
    COLUMN, COLUMN_REVERSE, ROW
}
