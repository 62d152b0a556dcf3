// Stand-in for Yoga's YogaConstants (com.facebook.yoga:yoga).
package com.facebook.yoga;

public class YogaConstants {
    public static final float UNDEFINED = Float.NaN;

    public static boolean isUndefined(float value) {
        return Float.isNaN(value);
    }
}
