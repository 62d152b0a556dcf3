/*
 * Builds a full-view fly-out: a dimming shadow layer under a rounded pane that holds a header with
 * left button and title, then scrollable content. setFlyOut fills the title, content and button
 * captions from a FlyOut. animatelyOpen slides the pane up from below while fading the shadow in.
 * animatelyClose slides it back down while fading the shadow out, then hides the view through
 * FlyOutFinishListener. Both animations rewrite the topMargin of the pane's shared
 * MarginLayoutParams on each frame, so the layout params of the view and the pane must be
 * MarginLayoutParams.
 */
package de.elbetec.gg.ui.sideMenu.FlyOut;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.formrenderer.fields.CallbackDispatcher;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import functions.ClickEvents;
import observers.ClickSubscriber;

public class FlyOutView extends YLayout {
    public FlyOut _alert;
    /**
     * Passed to every PropertyAnimator this class creates, for opening and closing alike.
     */
    protected final int ANIMATION_DELAY = 200;
    public Navigator navigator;
    private YLayout shadow;
    private YLayout pane_layout;
    private GreenButton leftButton ;
    private YTextView labelTitle;
    private YLayout contentView;
    private GreenButton rightButton;

    public FlyOutView(Navigator navigator) {
        super(navigator.getContext());
        // Set before createUI, because the overridden getContext, which every child constructor
        // there uses, reads it.
        this.navigator = navigator;
        this.createUI();
    }

    @Override
    public Context getContext() {
        return this.navigator.getContext();
    }

    public void createUI() {

        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(1);
        this.configure(callbackDispatcher);

        this.shadow = new YLayout(this.getContext());
        this.shadow.applyStyles(".alert_shadow");
        this.shadow.setHeightPercent(100);
        this.appendChild(shadow);
        // A tap on the shadow around the pane starts the animated close.
        shadow.view.setOnClickListener(e->closeOnShadowClick());

        this.pane_layout = new YLayout(this.getContext());
        this.pane_layout.applyStyles("flyout.rounded");
        this.pane_layout.configure(new CallbackDispatcher(2));
        this.appendChild(pane_layout);

        // A clickable pane consumes its own touches, so taps inside it don't reach the shadow
        // below and close the fly-out.
        this.pane_layout.view.setClickable(true);

        YLayout header = new YLayout(this.getContext());
        header.applyStyles("flyout.header");
        header.configure(new CallbackDispatcher(3));
        this.pane_layout.appendChild(header);

        this.leftButton = new GreenButton(this.getContext(),"button.transparent");
        this.leftButton.setMinWidth(LayoutUtils.dp(50));
        // The click reaches FlyOutFinishListener.accept, which calls closeOnLeftButton and starts
        // the animated close.
        this.leftButton.onClick()
                .l(new ClickSubscriber(new FlyOutFinishListener(this),ClickEvents.ON_ERROR,ClickEvents.ON_COMPLETE));
        header.appendChild(leftButton);

        this.labelTitle = new YTextView(this.getContext());
        this.labelTitle.applyStyles("label.header_small.center.grey");
        this.labelTitle.setFlex(1);
        header.appendChild(labelTitle);

        ScrollView sv = new ScrollView(this.getContext());
        // The content sits in a ScrollView, so content taller than the pane scrolls inside it.
        this.contentView = new YLayout(sv);
        this.contentView.setOverflow(YogaOverflow.SCROLL);
        this.pane_layout.appendChild(contentView);

        this.rightButton = new GreenButton(this.getContext(),"button.transparent");
        this.rightButton.onClick()
                .l(new ClickSubscriber(new CallbackDispatcher(4),ClickEvents.ON_ERROR,ClickEvents.ON_COMPLETE));
        this.rightButton.configure(new CallbackDispatcher(5));

    }

    private void closeOnShadowClick() {
        this.animatelyClose();
    }

    // absolute overlay pinned to all edges
    public static void positionOverlay(YLayout layout) {
        layout.setPosition(YogaEdge.ALL,LayoutUtils.dp(0));
        layout.setPositionType(YogaPositionType.ABSOLUTE);
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
    }

    public static void styleBody(YLayout layout) {
        // The negative top margin pulls the body 10dp up over the element above it.
        layout.setMargin(YogaEdge.TOP,LayoutUtils.dp(-10));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
    }

    public static void styleHeader(YLayout layout) {
        layout.setMinHeight(LayoutUtils.dp(30));
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.HORIZONTAL,LayoutUtils.dp(16));
        layout.setPadding(YogaEdge.VERTICAL,LayoutUtils.dp(5));
    }

    void closeOnLeftButton(YButton i) {
        animatelyClose();
    }

    public static void onLeftButtonClick(YButton i) {
        System.out.println("Click left");
    }

    public static void collapseLayout(YLayout body) {
        // The margins are still set while the layout is hidden, so they apply once its display is
        // switched back.
        body.setDisplay(YogaDisplay.NONE);
        body.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(30));
        body.setMargin(YogaEdge.HORIZONTAL,LayoutUtils.dp(80));
    }

    public void animatelyClose() {
        // Shown first, so the close also animates from a hidden state.
        this.show();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
        ViewGroup.MarginLayoutParams paneLayoutParams = (ViewGroup.MarginLayoutParams) this.pane_layout.view.getLayoutParams();

        int startValue = params.height;
        int endValue = paneLayoutParams.height;
        // Pane's resting offset: view height minus pane height, floored at 0; e.g. view 800, pane
        // 300 gives 500, so close moves topMargin 500 to 800, below the bottom edge.
        int diff = startValue > endValue ? startValue - endValue : 0;

        PropertyAnimator animator = new PropertyAnimator(ANIMATION_DELAY)
                .setOnProgress(new FlyOutProgressListener(this,paneLayoutParams,diff,startValue,0))
                .setOnFinish(new FlyOutFinishListener(this));

        this.view.startAnimation(animator);

    }

    public void animatelyOpen() {

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
        ViewGroup.MarginLayoutParams paneLayoutParams = (ViewGroup.MarginLayoutParams) this.pane_layout.view.getLayoutParams();

        // Parks the pane just below the view and clears the shadow before showing, so the first
        // frame doesn't flash the pane at rest.
        paneLayoutParams.topMargin = params.height;

        this.shadow.view.setAlpha(0.0f);
        this.show();

        int startValue = params.height;
        int endValue = paneLayoutParams.height;
        int diff = startValue > endValue ? startValue - endValue : 0;

        PropertyAnimator animator = new PropertyAnimator(ANIMATION_DELAY)
                .setOnProgress(new FlyOutProgressListener(this,paneLayoutParams,startValue,diff,1));

        this.view.startAnimation(animator);

    }

    void applyOpenFrame(ViewGroup.MarginLayoutParams paneLayoutParams, int startValue, int endValue, float progress) {
        // Linear step; with 800 to 500 at progress 0.5, topMargin is 800 + (int)(-150) = 650.
        paneLayoutParams.topMargin = startValue + (int) ((endValue - startValue) * progress);
        // Squaring eases the fade in: progress 0.5 gives alpha 0.25.
        this.shadow.view.setAlpha(progress * progress);
        // The margin change only takes effect after a new layout pass.
        this.view.requestLayout();
    }

    void applyCloseFrame(ViewGroup.MarginLayoutParams paneLayoutParams, int startValue, int endValue, float progress) {
        paneLayoutParams.topMargin = startValue + (int) ((endValue - startValue) * progress);
        // Mirrors the open fade: progress 0.5 gives 0.25, and 1 gives a fully clear shadow.
        this.shadow.view.setAlpha((1.0F - progress) * (1.0F - progress));
        this.view.requestLayout();
    }

    void hideAfterClose() {
        this.hide();
    }

    public void setFlyOut(FlyOut alert) {
        this._alert = alert;
        // Title must be non-null; an empty title hides the label, and dirty makes the layout
        // measure the new text.
        if(!alert.title.equals("")){
            this.labelTitle.setText(alert.title);
            this.labelTitle.dirty();
            this.labelTitle.setDisplay(YogaDisplay.FLEX);
        } else {
            this.labelTitle.setDisplay(YogaDisplay.NONE);
        }
        // Null content keeps whatever content an earlier call put in.
        if(alert.content != null){
            this.contentView.removeChildren();
            this.contentView.appendChild(alert.content);
            this.contentView.applyToChildren();
        }
        // Neither branch sets a button to NONE, so displays from an earlier call stay as they
        // were.
        if(alert.type == FlyOutType.save){
            this.leftButton.setDisplay(YogaDisplay.FLEX);
            this.leftButton.setCaption(alert.cancelLabel);
            this.rightButton.setDisplay(YogaDisplay.FLEX);
            this.rightButton.setCaption(alert.saveLabel);
        }
        if(alert.type == FlyOutType.message || alert.type == FlyOutType.form){
            this.leftButton.setDisplay(YogaDisplay.FLEX);
            this.leftButton.setCaption(alert.closeLabel);
        }

    }
}
