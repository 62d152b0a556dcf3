/*
 * Root page view that reruns the layout calculation for its new size on each changed layout pass,
 * then applies each direct child node.
 */
package de.elbetec.libs.layout;

import android.content.Context;

public class YPage extends YView {

    private static final String TAG = "frm:";

    public YPage(Context context) {
        super(context);
    }

    @Override
    public void onLayout(boolean data, int left, int top, int right, int bottom) {
        super.onLayout(data, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Android passes true here only when the frame changed; with left 0 and right 1080 the
        // width is 1080.
        if (data) {
            getLayout().calculateLayout(width, height);

            for (YLayout layout : getLayout().children) {
                layout.apply();
            }
        }
    }
}
