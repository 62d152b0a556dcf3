/*
 * Builds the welcome screen inside a scroll view: an SVG logo, a flexible spacer, a page slider
 * with a dot indicator, and a group of three buttons for registering, logging in and remembering
 * the password. Each button's click observable is subscribed with a ClickSubscriber wrapping a
 * ClickAction built from the context and an index of 0, 1 or 2. The static open methods each start
 * one controller Activity through an explicit Intent.
 */
package de.elbetec.gg.login.slides;

import svg.ConditionFactory;

import action.ClickAction;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.login.LoginController;
import de.elbetec.gg.login.PageSlider;
import de.elbetec.gg.login.PasswordRememberController;
import de.elbetec.gg.login.RegistrationController;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.DotBar;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import observable.ClickObservable;

import functions.ClickEvents;

import observer.ClickSubscriber;

public class Welcome extends NavigatorContentView {

    public Welcome(Context context) {
        super(context);
        applyStyles("app_background.welcome");
        Log.d("app:", "welcome is created");
        // Flex 1 lets the screen fill the height its parent gives it.
        setFlex(1);

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(context);
        scrollView.setFlex(1);
        // The panel is at least as tall as its container, so the flexible spacer below can push
        // the slider and buttons to the bottom on tall screens, while taller content scrolls.
        scrollView.panel.setMinHeightPercent(100f);
        appendChild(scrollView);

        ImageView imgView = new ImageView(context);
        // Software layer so the logo's PictureDrawable is played back on a software canvas.
        imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            ConditionFactory s = ConditionFactory.getFromAsset(
                    context.getAssets(),
                    "data/logo.svg");
            imgView.setImageDrawable(new PictureDrawable(s.renderToPicture()));
        } catch (Exception e) {
        }
        YLayout imgLayout = new YLayout(imgView);
        // A fixed 131 by 109 box, independent of the SVG document size, unlike PageSlide.
        imgLayout.setHeight(LayoutUtils.dp(109));
        imgLayout.setWidth(LayoutUtils.dp(131));
        imgLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
        imgLayout.setAlignSelf(YogaAlign.CENTER);
        scrollView.panel.appendChild(imgLayout);

        YLayout space = new YLayout();
        // Flex 1 absorbs spare height; the 20 dp minimum keeps a gap when the content overflows
        // and the panel scrolls.
        space.setMinHeight(LayoutUtils.dp(20));
        space.setFlex(1);
        scrollView.panel.appendChild(space);

        PageSlider pager = new PageSlider(context);
        pager.setWidthPercent(100.0f);
        // Full width but capped at 500 dp and centered, so on wide screens the slider stays 500 dp
        // wide in the middle.
        pager.setMaxWidth(LayoutUtils.dp(500));
        pager.setMinHeight(LayoutUtils.dp(260));
        pager.setAlignSelf(YogaAlign.CENTER);
        scrollView.panel.appendChild(pager);

        // The dot count is read once from the pager here; the page change listener then keeps the
        // highlighted dot in step with the visible page.
        DotBar dotBar = new DotBar(pager.getCount(), context);
        dotBar.setHeight(LayoutUtils.dp(70));
        pager.getViewPager().addOnPageChangeListener(dotBar);
        scrollView.panel.appendChild(dotBar);

        YLayout buttonGroup = new ButtonGroup();
        scrollView.panel.appendChild(buttonGroup);

        GreenButton button = new GreenButton(context, "button.green");
        button.setCaption(CommonUtils.i18n("register"));
        {
            // Register button: its clicks go to a ClickAction built with index 0.
            ClickObservable obs = button.onClick();
            ClickAction onClickAction =
                    new ClickAction(context,0);
            obs.subscribe(
                    new ClickSubscriber(onClickAction,
                            ClickEvents.ON_ERROR,
                            ClickEvents.ON_COMPLETE));
        }
        button.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(13));
        buttonGroup.appendChild(button);

        button = new GreenButton(context, "button.greenborder");
        button.setCaption(CommonUtils.i18n("login"));
        {
            ClickObservable obs = button.onClick();
            ClickAction onClickAction =
                    new ClickAction(context, 1);
            ClickSubscriber subscriber =
                    new ClickSubscriber(
                            onClickAction,
                            ClickEvents.ON_ERROR,
                            ClickEvents.ON_COMPLETE);
            obs.subscribe(subscriber);
            // Keeps this subscriber in the inherited disposables collection.
            disposables.add(subscriber);
        }
        button.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(7));
        buttonGroup.appendChild(button);

        button = new GreenButton(context, "button.transparent");
        button.setCaption(CommonUtils.i18n("remember_password"));
        {
            ClickObservable obs = button.onClick();
            // Remember-password button uses index 2.
            ClickAction onClickAction =
                    new ClickAction(context, 2);
            obs.subscribe(
                    new ClickSubscriber(
                            onClickAction,
                            ClickEvents.ON_ERROR,
                            ClickEvents.ON_COMPLETE));
        }
        button.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(20));
        buttonGroup.appendChild(button);
    }

   /**
    * Each public open method forwards to its private navigate method with the same arguments.
    */
   public static void openRegistration(Context context, YButton button) {
       navigateToRegistration(context, button);
   };

    public static void openPasswordRemember(Context context, YButton button) {
        navigateToPasswordRemember(context, button);
    };

    public static void openLogin(Context context, YButton button) {
        navigateToLogin(context, button);
    };

    private static void navigateToRegistration(Context context, YButton button) {

        // Explicit Intent naming the controller class; the Activity is started with whatever
        // context the caller passed in.
        Intent intent = new Intent(context, RegistrationController.class);
        context.startActivity(intent);
    }

    private static void navigateToPasswordRemember(Context context, YButton button) {
        Intent intent = new Intent(context, PasswordRememberController.class);
        context.startActivity(intent);
    }

    private static void navigateToLogin(Context context, YButton button) {
        Intent intent = new Intent(context, LoginController.class);
        context.startActivity(intent);
    }
}
