// Stand-in for Yoga's YogaValue (com.facebook.yoga:yoga): a style length and its unit.
package com.facebook.yoga;

public class YogaValue {
    public final float value;
    public final YogaUnit unit;

    public YogaValue(float value, YogaUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
