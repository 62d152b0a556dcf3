// Stand-in for Yoga's YogaMeasureOutput (com.facebook.yoga:yoga): a width and height packed in a long.
package com.facebook.yoga;

public class YogaMeasureOutput {
    public static long make(float width, float height) {
        return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
    }

    public static float getWidth(long output) {
        return Float.intBitsToFloat((int) (output >>> 32));
    }

    public static float getHeight(long output) {
        return Float.intBitsToFloat((int) output);
    }
}
