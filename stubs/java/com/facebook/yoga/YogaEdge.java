// Stand-in for Yoga's YogaEdge (com.facebook.yoga:yoga, an AAR whose native library can't load here).
package com.facebook.yoga;

public enum YogaEdge {
    /**
     * Lacks Yoga's START and END.
     */
    LEFT, TOP, RIGHT, BOTTOM, HORIZONTAL, VERTICAL, ALL
}
