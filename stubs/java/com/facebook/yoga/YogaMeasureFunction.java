// Stand-in for Yoga's YogaMeasureFunction (com.facebook.yoga:yoga): measures a leaf node's content.
package com.facebook.yoga;

public interface YogaMeasureFunction {
    /** Returns the size packed by YogaMeasureOutput.make. */
    long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
