/*
 * Provides a themed button whose look comes from a style name: originalStyle for the button,
 * originalStyle + "_label" for its caption, and ".hover" variants for the on state. A small
 * spinner, tinted with the label style's color, overlays the center. setBusy shows that spinner
 * and hides the caption. setEnabled and setDisabled swap to fixed green or gray styles through
 * changeStyle, which also replaces originalStyle, so the style given to the constructor is lost
 * after either call.
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class GreenButton extends YButton {
    protected String originalStyle;
    protected final YTextView label;
    private final YLayout progress;

    public GreenButton(Context context, String style){
        super(context);
        originalStyle = style;

        applyStyles(style);

        // layout
        setMinHeight(LayoutUtils.dp(44));
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        label = new YTextView(context);
        label.applyStyles(originalStyle + "_label" );
        appendChild(label);

        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);

        Drawable indeterminateDrawable = spinner.getIndeterminateDrawable();
        // mutate gives this drawable its own state, so the color filter does not tint other
        // progress bars that share the same drawable.
        indeterminateDrawable = indeterminateDrawable.mutate();
        indeterminateDrawable.setColorFilter(Theme.getInstance().getColorValue(originalStyle + "_label", "color"), PorterDuff.Mode.SRC_IN);

        spinner.setProgressDrawable(indeterminateDrawable);

        progress = new YLayout(spinner);
        appendChild(progress);
        // Absolute positioning keeps the 25dp spinner out of the row flow, so it overlaps the
        // caption instead of pushing it aside. Left 50% with a negative margin pulls it back
        // toward the middle.
        progress.setPositionType(YogaPositionType.ABSOLUTE);
        progress.setWidth(LayoutUtils.dp(25));
        progress.setHeight(LayoutUtils.dp(25));
        progress.setPositionPercent(YogaEdge.LEFT, 50f);
        progress.setMargin(YogaEdge.LEFT, LayoutUtils.dp(-15));
        progress.setMargin(YogaEdge.TOP, LayoutUtils.dp(8));

        progress.hide();
    }

    public void changeStyle(String newStyle){
        originalStyle = newStyle;
        setOff();
    }
    @Override
    public void dirty() {
        label.dirty();
    }

    public boolean isEnabled() {
        return !isDisabled;
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        if (busy) {
            progress.show();
            // Alpha 0 hides the caption but keeps its size, so the button does not shrink while
            // busy.
            label.view.setAlpha(0f);
        } else {
            progress.hide();
            label.view.setAlpha(1f);
        }
    }

    public void setCaption(String text){
        label.setText(text);
        label.dirty();
    }

    @Override
    public void setDisabled(){
        changeStyle("button.gray" );
        isDisabled = true;
    }

    @Override
    public void setEnabled(){
        changeStyle("button.green" );
        isDisabled = false;
    }

    @Override
    public void setOff(){
        applyStyles(originalStyle);
        label.applyStyles(originalStyle + "_label");
    }

    @Override
    public void setOn(){
        // A busy button keeps its normal style instead of showing the hover style.
        if (isBusy) return;
        applyStyles(originalStyle + ".hover");
        label.applyStyles(originalStyle + "_label.hover");
    }
}
