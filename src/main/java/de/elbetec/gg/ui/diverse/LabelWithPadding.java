/*
 * Reports a label size that adds the padding fields to the view's current pixel size. For example,
 * height 40 with paddingTop 4 and paddingBottom 6 gives 50, with unit AUTO.
 */
package de.elbetec.gg.ui.diverse;

import android.content.Context;

import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YTextView;

public class LabelWithPadding extends YTextView {
    /**
     * Only getWidth and getHeight read these fields. The view padding is set once in the
     * constructor, while all of them are still 0.
     */
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingBottom = 0;
    public int paddingTop = 0;

    public LabelWithPadding(Context context) {
        super(context);
        view.setPadding(LayoutUtils.dp(0), LayoutUtils.dp(paddingRight), LayoutUtils.dp(paddingBottom), LayoutUtils.dp(paddingTop));
    }

    @Override
    public YogaValue getHeight() {
        return new YogaValue(view.getHeight() + paddingBottom + paddingTop, YogaUnit.AUTO);
    }

    @Override
    public YogaValue getWidth() {
        return new YogaValue(view.getWidth() + paddingLeft + paddingRight, YogaUnit.AUTO);
    }
}
