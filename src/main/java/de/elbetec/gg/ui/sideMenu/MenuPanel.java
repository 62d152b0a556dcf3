/*
 * Builds the side menu that slides in from the left: a narrow edge strip that catches swipes, a
 * dimming shadow layer, and a scrolling panel with a user header and two blocks of buttons. Swipe
 * progress from the edge strip and touches on the shadow both move the panel by changing its left
 * margin, which ranges from minus its width (hidden) to 0 (shown). The shadow's alpha follows the
 * visible fraction. open and close animate the margin over a time scaled to the distance left.
 * Each button replaces the navigator's content view and then closes the menu.
 */
package de.elbetec.gg.ui.sideMenu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.ChatView;
import de.elbetec.gg.home.slides.DocumentsView;
import de.elbetec.gg.home.slides.FamilyView;
import de.elbetec.gg.home.slides.FirstStepsView;
import de.elbetec.gg.home.slides.InfoView;
import de.elbetec.gg.home.slides.LAGInfoView;
import de.elbetec.gg.home.slides.SingleChatView;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.settings.SettingsView;
import de.elbetec.gg.settings.TroubleshootController;
import de.elbetec.gg.ui.buttons.MenuPanelButton;
import de.elbetec.gg.ui.diverse.ScreenEdge;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.utils.ui.GGUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;
import de.elbetec.libs.utils.ListHelper;

import g2.a_2;

import java.util.List;

import k2.b_2;

import m2.c;

import n2.m_2;

import u2.d_2;

/**
 * the standard side menu sliding in from the left side
 */
public class MenuPanel extends YLayout{

	/**
	 * Prefix for every Log.d call in this class.
	 */
	private final String TAG = "MenuPanel:";

	/**
	 * Duration in milliseconds for a full open or close. open and close scale it by the share of
	 * the panel still to travel.
	 */
	protected final int ANIMATION_DELAY = 250;
	/**
	 * Panel width in dp, converted to pixels by LayoutUtils.dp for both the width and the hiding
	 * margin.
	 */
	protected final int SIDEBAR_WIDTH = 250;

	/**
	 * Source of the context, content view replacement, bottom bar and the side menu flags used
	 * below.
	 */
	private Navigator navigator;

	//dimming layer behind the menu, handles touches to drag or close it
	public YLayout shadow;

	//the actual menu elements
	private YLayout menuPanel;
	private ScrollViewWithPanel scroll;

	//user head displaying profile pic and name
	private YLayout userHeader;
	private YTextView profilPicture;
	private YTextView userName;
	private YTextView iconRight;

	//first block of menu buttons
	private YLayout firstBlock;

	//second block of menu buttons
	private YLayout secondBlock;

	//disposables collection for cleanup
	public a_2 disposables = new a_2();

	/**
	 * The navigator is stored before init runs because init calls getContext, which reads
	 * navigator.controller.
	 */
	public MenuPanel(Navigator navigator){
		super(navigator.controller);
		this.navigator = navigator;
		init();

	}

	/**
	 * Builds the children in this order: edge strip, shadow, panel. It then adds the header, the
	 * two button blocks and the user name subscription.
	 */
	private void init(){
		// Makes this layout cover its parent on all edges so the shadow and panel can fill the
		// screen.
		setPositionType(YogaPositionType.ABSOLUTE);
		setFlexDirection(YogaFlexDirection.ROW);
		setPosition(YogaEdge.ALL, 0);


		//=================================================================
		// edgeSwipe detector
		//=================================================================
		ScreenEdge edgeSwipe = new ScreenEdge(getContext());
		// Wraps the ScreenEdge view so it can be placed as the thin left strip styled by
		// applyEdgeOverlayStyle.
		YLayout edge = new YLayout(edgeSwipe);
		edge.configure((YLayout l) -> applyEdgeOverlayStyle(l));
		appendChild(edge);

		d_2 edgeSubject = edgeSwipe.subject;
		// Routes the edge detector's subject to handleSwipeProgress. The result is kept in
		// disposables.
		c edgeDisposable = new m_2<>(edgeSubject, this::handleSwipeProgress, b_2.d).j();
		disposables.add(edgeDisposable);

		//=================================================================
		// shadow
		//=================================================================
		ViewWithTouchEvents shadowView = new ViewWithTouchEvents(getContext());
		// Touches on the dimming layer are sent to handleTouch, which drags or closes the panel.
		d_2 shadowSubject = shadowView.getSubject();
		c shadowDisposable = new m_2<>(shadowSubject, this::handleTouch, b_2.d).j();
		disposables.add(shadowDisposable);

		shadow = new YLayout(shadowView);
		shadow.applyStyles("menu_shadow");
		shadow.setPositionType(YogaPositionType.ABSOLUTE);
		shadow.setFlexDirection(YogaFlexDirection.ROW);
		shadow.setPosition(YogaEdge.ALL, 0);
		appendChild(shadow);

		//=================================================================
		// panel itself
		//=================================================================
		menuPanel = new YLayout(getContext());

		// The 10dp elevation lifts the panel above the shadow layer.
		menuPanel.view.setElevation(LayoutUtils.dp(10));

		menuPanel.setWidth(LayoutUtils.dp(SIDEBAR_WIDTH));

		// A negative left margin equal to the width starts the panel fully off screen. All open,
		// close and drag code reads and writes this margin.
		menuPanel.setMargin(YogaEdge.LEFT, -LayoutUtils.dp(SIDEBAR_WIDTH));
		menuPanel.applyStyles("menu_panel.opacity95");
		appendChild(menuPanel);

		scroll = new ScrollViewWithPanel(getContext());
		scroll.configure((YLayout l) -> applyScrollableStyle(l));
		menuPanel.appendChild(scroll);

		//=================================================================
		// menu header
		//=================================================================
		createHeader();

		//=================================================================
		// first block
		//=================================================================
		firstBlock = new YLayout(getContext());
		// The header is created earlier, so it sits above this block in scroll.panel.
		scroll.panel.appendChild(firstBlock);
		firstBlock.configure((YLayout l) -> applyBlockColumnStyle(l));

		//chat button
		YButton menuButton1 = new MenuPanelButton(getContext(), "icon_chat", CommonUtils.i18n("mp_chat"));

		//set up a new chat event with the actual user
		f2.b_2 menuButton1Subscription = menuButton1.onClick().r(Registry.getInstance().resolve(UserService.class).getLastUser(), (YButton button, User user) -> {
			// Packs the user and the button under the keys "user" and "btn". showChat reads them
			// back under the same keys.
			return new RxParcel("").setMeta("user", user).setMeta("btn", button);
		});
		// Each click, combined with the last user, is delivered to showChat.
		menuButton1Subscription.l(new c<>(this::showChat, b_2.e, b_2.c));
		firstBlock.appendChild(menuButton1);

		//calendar
		YButton menuButton2 = new MenuPanelButton(getContext(), "icon_calendar", CommonUtils.i18n("mp_calendar"));
		menuButton2.onClick().l(new c<>(this::openCalendar, b_2.e, b_2.c));
		firstBlock.appendChild(menuButton2);

		//documents
		YButton menuButton3 = new MenuPanelButton(getContext(), "icon_docs", CommonUtils.i18n("mp_docs"));
		menuButton3.onClick().l(new c<>(this::openDocuments, b_2.e, b_2.c));
		firstBlock.appendChild(menuButton3);

		//LAG info
		YButton menuButton4 = new MenuPanelButton(getContext(), "icon_info", CommonUtils.i18n("mp_info"));
		menuButton4.onClick().l(new c<>(this::showLagInfo, b_2.e, b_2.c));
		firstBlock.appendChild(menuButton4);

		//partner & families
		YButton menuButton5 = new MenuPanelButton(getContext(), "icon_family", CommonUtils.i18n("mp_family"));
		// This observer is held in a variable so it can also be stored in disposables.
		c familyClickObserver = new c<>(this::showFamily, b_2.e, b_2.c);
		menuButton5.onClick().l(familyClickObserver);
		disposables.add(familyClickObserver);
		firstBlock.appendChild(menuButton5);

		//=================================================================
		// second block
		//=================================================================
		secondBlock = new YLayout(getContext());
		scroll.panel.appendChild(secondBlock);
		secondBlock.configure((YLayout l) -> applyBlockColumnPaddedStyle(l));

		YTextView ygTitle = new YTextView(getContext());
		ygTitle.setText(CommonUtils.i18n("mp_general"));
		ygTitle.applyStyles("label");
		secondBlock.appendChild(ygTitle);
		// applySelfStartStyle keeps the title at its own width on the left, although the block
		// stretches its children.
		ygTitle.configure(MenuPanel::applySelfStartStyle);

		//about
		YButton menuButton6 = new MenuPanelButton(getContext(), "icon_info", CommonUtils.i18n("mp_about"));
		menuButton6.onClick().l(new c<>(this::showAbout, b_2.e, b_2.c));

		secondBlock.appendChild(menuButton6);

		//first steps
		YButton menuButton7 = new MenuPanelButton(getContext(), "icon_info", CommonUtils.i18n("mp_firststeps"));
		menuButton7.onClick().l(new c<>(this::showFirstSteps, b_2.e, b_2.c));
		secondBlock.appendChild(menuButton7);

		//agb
		YButton menuButton8 = new MenuPanelButton(getContext(), "icon_savety", CommonUtils.i18n("mp_agb"));
		// The static website openers need only the button for its context.
		menuButton8.onClick().l(new c<>(MenuPanel::openTermsWebsite, b_2.e, b_2.c));
		secondBlock.appendChild(menuButton8);

		//savety
		YButton menuButton9 = new MenuPanelButton(getContext(), "icon_savety", CommonUtils.i18n("mp_savety"));
		menuButton9.onClick().l(new c<>(MenuPanel::openPrivacyWebsite, b_2.e, b_2.c));
		secondBlock.appendChild(menuButton9);

		//impressum
		YButton menuButton10 = new MenuPanelButton(getContext(), "icon_savety", CommonUtils.i18n("mp_impressum"));
		menuButton10.onClick().l(new c<>(MenuPanel::openImprintWebsite, b_2.e, b_2.c));
		secondBlock.appendChild(menuButton10);

		//troubleshoot
		YButton menuButton11 = new MenuPanelButton(getContext(), "icon_troubleshoot", CommonUtils.i18n("mp_help"));
		secondBlock.appendChild(menuButton11);
		menuButton11.onClick().l(new c<>(this::showTroubleshoot, b_2.e, b_2.c));

		// Subscribes to the user service's subject. Each emitted User updates the header name in
		// updateUserName, and errors are only logged.
		f2.b_2 userSubscription = Registry.getInstance().resolve(UserService.class).getSubject().i(e2.c.a());
		c disposerFinish = new c<>(this::updateUserName, this::logUserError, MenuPanel::noOpAction);
		userSubscription.l(disposerFinish);
		disposables.add(disposerFinish);
	}

	/**
	 * Must run after scroll is created. The header is appended first to scroll.panel, so it heads
	 * the list.
	 */
	private void createHeader(){
		ViewWithTouchEvents headerView = new ViewWithTouchEvents(getContext());
		userHeader = new YLayout(headerView);
		scroll.panel.appendChild(userHeader);
		userHeader.configure((YLayout l) -> applyHeaderRowStyle(l));

		profilPicture = new YTextView(getContext());
		profilPicture.setText(CommonUtils.toIcon("icon_user"));
		profilPicture.applyStyles("label.icon.icon53.grey_light");
		userHeader.appendChild(profilPicture);

		userName = new YTextView(getContext());
		// Placeholder shown until updateUserName sets the full name.
		userName.setText("?");
		userName.applyStyles("label.menu");
		userHeader.appendChild(userName);
		userName.configure((YLayout l) -> applyHeaderContentStyle(l));

		iconRight = new YTextView(getContext());
		iconRight.setText(CommonUtils.toIcon("icon_chevron_right_big"));
		iconRight.applyStyles("label.icon.grey_light");
		userHeader.appendChild(iconRight);

		//tapping the header opens the settings
		d_2 headerTouchSubject = headerView.getSubject();
		// Header touches go to showSettings, which acts only on UP.
		new m_2<>(headerTouchSubject, this::showSettings, b_2.d).j();
	}

	//=====================================================================
	// style methods
	//=====================================================================
	public static void applyEdgeOverlayStyle(YLayout l){
		// Pins a 17dp-wide strip to the full height of the left edge, where edge swipes are
		// detected.
		l.setPositionType(YogaPositionType.ABSOLUTE);
		l.setPosition(YogaEdge.VERTICAL, 0);
		l.setPosition(YogaEdge.LEFT, 0);
		l.setWidth(LayoutUtils.dp(17));
	}

	public static void applyHeaderRowStyle(YLayout l){
		// Pads the header row and lays out picture, name and chevron side by side, vertically
		// centred.
		l.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
		l.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(5));
		l.setPadding(YogaEdge.LEFT, LayoutUtils.dp(15));
		l.setPadding(YogaEdge.RIGHT, LayoutUtils.dp(20));

		l.setFlexDirection(YogaFlexDirection.ROW);
		l.setAlignItems(YogaAlign.CENTER);
	}

	public static void applyHeaderContentStyle(YLayout l){
		l.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
		l.setFlex(1); //takes the remaining width
	}

	public static void applyScrollableStyle(YLayout l){
		// Lets the scroll area take all remaining height of the panel and scroll its content.
		l.setFlex(1);
		l.setOverflow(YogaOverflow.SCROLL);
	}

	public static void applyBlockColumnStyle(YLayout l){
		l.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
		l.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));

		l.setFlexDirection(YogaFlexDirection.COLUMN);
		l.setAlignItems(YogaAlign.STRETCH);
	}

	public static void applyBlockColumnPaddedStyle(YLayout l){
		l.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
		l.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));

		l.setFlexDirection(YogaFlexDirection.COLUMN);
		l.setAlignItems(YogaAlign.STRETCH);
	}

	public static void applySelfStartStyle(YLayout l){
		// FLEX_START overrides the parent's STRETCH, so the label is not widened to the block
		// width.
		l.setAlignSelf(YogaAlign.FLEX_START);
		l.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
		l.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
	}

	//=====================================================================
	// touch & animation methods
	//=====================================================================
	void handleSwipeProgress(Integer progress){
		// Swipes are ignored while the navigator has the side menu disabled.
		if(!navigator.isSideMenuEnabled){
			//ignore sidemenu if not active
			return;
		}

		//ev. we are on a view with own header (without hamburger menu)
		//--> ignore side menu swiping then
		if(!navigator.hasHamburgerMenu()){
			return;
		}

		// A progress of 0 first runs close(false), which hides both layers. It then shows them
		// again so the following drag updates are visible.
		if(progress == 0){
			close(false);
			shadow.show();
			menuPanel.show();
		}else if(progress == -1){
			//we need to decide if we show or hide the menu...
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuPanel.view.getLayoutParams();
			// A value of -1 settles the menu. Example: width 500px and leftMargin -200 give pc = 1
			// - 200/500 = 0.6, so the menu opens. A value of 0.5 or less closes it.
			float pc = 1f - (-(float) params.leftMargin / params.width);

			if(pc > .5f){
				open(true);
			}else{
				close(true);
			}
		}else{
			//move the menu by the swiped distance, starting fully hidden
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuPanel.view.getLayoutParams();
			// Progress is the distance measured from the fully hidden position. Example: width 500
			// and progress 120 give -500 + 120 = -380.
			int leftStart = -params.width;
			int animateLeftTo = leftStart + progress;
			// Clamps the margin to the range -width to 0, so overshooting swipes cannot push the
			// panel past either end.
			if(animateLeftTo > 0) animateLeftTo = 0;
			if(animateLeftTo < -params.width) animateLeftTo = -params.width;
			params.leftMargin = animateLeftTo;
			menuPanel.view.requestLayout();

			//calculate the alpha of the shadow (the more menu is shown, the darker the view)
			float pc = 1f - (-(float) params.leftMargin / params.width);
			// Alpha equals the visible fraction: 0 when hidden, 1 when fully shown.
			shadow.view.setAlpha(pc);
		}
	}

	void handleTouch(ViewWithTouchEvents.Event event){

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuPanel.view.getLayoutParams();
		if(event.action == ViewWithTouchEvents.Action.MOVE){
			// Horizontal drag from the touch start, used directly as the margin. A drag of -150px
			// puts the panel at -150 whatever its current position.
			int can = event.posX - event.startX;
			//movements of less than 10px are ignored
			if(Math.abs(can) < 10) return;

			// A drag to the right maps to 0 (fully open). A drag further left than the width maps
			// to -width.
			if(can > 0) can = 0;
			if(can < -params.width) can = -params.width;
			params.leftMargin = can;
			menuPanel.view.requestLayout();
			//calculate the alpha of the shadow (the more menu is shown, the darker the view)
			float pc = 1f - (-(float) params.leftMargin / params.width);
			shadow.view.setAlpha(pc);
		}else if(event.action == ViewWithTouchEvents.Action.UP || event.action == ViewWithTouchEvents.Action.LONG || event.action == ViewWithTouchEvents.Action.CANCEL){
			//a tap (less than 10px movement) closes the menu
			if(event.action != ViewWithTouchEvents.Action.CANCEL && Math.abs(event.posX - event.startX) < 10){
				close(true);
				return;
			}

			//we need to decide if we show or hide the menu...

			float pc = 1f - (-(float) params.leftMargin / params.width);
			if(pc > .5f){
				open(true);
			}else{
				close(true);
			}
		}
	}

	void updateUserName(User o){
		// Replaces the "?" placeholder with the emitted user's full name.
		userName.setText(o.getFullName());
	}

	void logUserError(Throwable e){
		// The user error is only logged, and the name keeps its previous text.
		Log.d(TAG, "could not get user");
	}

	/**
	 * Completion handler for the user subscription, which does nothing.
	 */
	public static void noOpAction(){
	}

	//=====================================================================
	// menu button click events
	//=====================================================================
	public static void openTermsWebsite(YButton b){
		// The target URL comes from the i18n table under the key "agb_url".
		GGUtils.openWebsite(b.getContext(), CommonUtils.i18n("agb_url"));
	}

	public static void openPrivacyWebsite(YButton b){
		GGUtils.openWebsite(b.getContext(), CommonUtils.i18n("datenschutz_url"));
	}

	public static void openImprintWebsite(YButton b){
		GGUtils.openWebsite(b.getContext(), CommonUtils.i18n("impressum_url"));
	}

	/**
	 * Each navigation handler follows the same steps: build the view, set the bottom bar state,
	 * replace the content with the animated flag, then close the menu animated.
	 */
	void openCalendar(YButton b){
		CalendarView calendar = new CalendarView(getContext());
		navigator.bottomBar.setCurrent("icon_calendar");
		navigator.replaceContentView(calendar, true);
		navigator.menuPanel.close(true);
	}

	void openDocuments(YButton b){
		DocumentsView docs = new DocumentsView(getContext());
		navigator.bottomBar.setCurrent("icon_docs");
		navigator.replaceContentView(docs, true);
		navigator.menuPanel.close(true);
	}

	void showTroubleshoot(YButton b){
		Log.d(TAG, "helpBtn click!");
		Intent intent = new Intent(b.getContext(), TroubleshootController.class);
		navigator.controller.startActivity(intent);
		navigator.menuPanel.close(true);
	}

	void showFirstSteps(YButton b){
		NavigatorContentView firstSteps = new FirstStepsView(b.getContext());
		firstSteps.type = Navigator.ContentViewType.firststeps;
		navigator.bottomBar.setCurrent("");
		navigator.replaceContentView(firstSteps, true);
		navigator.menuPanel.close(true);
	}

	void showAbout(YButton b){
		NavigatorContentView about = new InfoView(getContext(), "about", Navigator.ContentViewType.about);

		navigator.bottomBar.setCurrent("");
		navigator.replaceContentView(about, true);
		// The about, LAG info and family views turn the bottom bar off. showChat turns it back on.
		navigator.setBottomBarEnabled(false);
		navigator.menuPanel.close(true);
	}

	@Override
	public Context getContext(){
		return navigator.controller;
	}

	void showLagInfo(YButton b){
		NavigatorContentView lagInfo = new LAGInfoView(b.getContext());
		lagInfo.type = Navigator.ContentViewType.information;
		navigator.bottomBar.setCurrent("");
		navigator.replaceContentView(lagInfo, true);
		navigator.setBottomBarEnabled(false);
		navigator.menuPanel.close(true);
	}

	void showFamily(YButton b){
		NavigatorContentView view = new FamilyView(b.getContext());
		view.type = Navigator.ContentViewType.family;
		navigator.bottomBar.setCurrent("");
		navigator.replaceContentView(view, true);
		navigator.setBottomBarEnabled(false);
		navigator.menuPanel.close(true);
	}

	void showChat(RxParcel parcel){

		// Reads the entries packed by the chat button's combiner.
		MenuPanelButton btn = parcel.gettMeta("btn");
		User user = parcel.gettMeta("user");
		// Keeps only the partners for which user.isPartnerDeleted returns false.
		List<Partner> onlyValidPartners = ListHelper.filter(user.partners, (Partner p) -> !user.isPartnerDeleted(p));
		Log.d(TAG, "allowed partners count: " + onlyValidPartners.size());
		NavigatorContentView chatView;
		// With exactly one remaining partner, chat opens straight into SingleChatView for that
		// partner's id. With any other count, ChatView is shown.
		if(onlyValidPartners.size() == 1){
			SingleChatView c = new SingleChatView(btn.getContext());
			c.type = Navigator.ContentViewType.chat;
			c.partnerId = onlyValidPartners.get(0).id;
			chatView = c;
		}else if(onlyValidPartners.size() == 0){
			chatView = new ChatView(btn.getContext());
		}else{
			chatView = new ChatView(btn.getContext());
		}

		navigator.bottomBar.setCurrent("icon_chat");
		// The bottom bar is enabled here, reversing the handlers that disable it.
		navigator.setBottomBarEnabled(true);
		navigator.replaceContentView(chatView, true);
		navigator.menuPanel.close(true);
	}

	//=====================================================================
	// open & close methods
	//=====================================================================
	public void open(boolean animated){
		// The animated open shows both layers first, so the slide is visible from its starting
		// margin.
		if(animated){
			Log.d(TAG, "open animated");
			shadow.show();
			menuPanel.show();

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuPanel.view.getLayoutParams();

			//we need to animate the margin of the menu
			//from its current value to 0
			//with float precision
			int menuWidth = params.width;
			int animateLeftFrom = params.leftMargin;
			Log.d(TAG, "before open: " + animateLeftFrom + " :: " + params.width);
			// pc is the negative hidden fraction. Example: leftMargin -200 of width 500 gives
			// -0.4, so the duration is 0.4 * 250 = 100ms. From 0 the duration is 0.
			float pc = (float) animateLeftFrom / menuWidth;
			Log.d(TAG, "pc for animation: " + (-pc));
			int animateDuration = ANIMATION_DELAY;

			// The animator's progress drives applyOpenStep. params is the live layout params
			// object, so each step moves the panel.
			PropertyAnimator a = new PropertyAnimator((long) (-pc * animateDuration)).setOnProgress((float progress) -> applyOpenStep(params, animateLeftFrom, progress));

			menuPanel.view.startAnimation(a);
		}else{
			// Without animation the layers are only shown, and the margin is left as it is.
			shadow.show();
			menuPanel.show();
		}
	}

	/**
	 * Interpolates linearly from the start margin to 0. Example: from -200 at progress 0.5 the
	 * margin is -200 + 100 = -100, giving an alpha of 0.8 at width 500.
	 */
	private void applyOpenStep(ViewGroup.MarginLayoutParams params, int animateLeftFrom, float progress){
		int animateLeftTo;
		animateLeftTo = animateLeftFrom + (int) ((0 - animateLeftFrom) * progress);
		params.leftMargin = animateLeftTo;
		float pc = 1f - (-(float) params.leftMargin / params.width);
		shadow.view.setAlpha(pc);
		menuPanel.view.requestLayout();
	}

	public void close(boolean animated){
		if(animated){
			shadow.show();
			menuPanel.show();

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuPanel.view.getLayoutParams();

			//we need to animate the margin of the menu
			//from its current value to -width
			//with float precision
			int menuWidth = params.width;
			int animateLeftFrom = params.leftMargin;
			// pc is the visible fraction and sets the duration. Example: margin -200 of width 500
			// gives 0.6 * 250 = 150ms. An already hidden panel gets 0.
			float pc = 1f - (-(float) animateLeftFrom / menuWidth);
			int animateLeftTo = -menuWidth;
			int animateDuration = ANIMATION_DELAY;

			// When the margin reaches -width, hideMenu hides both layers.
			PropertyAnimator a = new PropertyAnimator((long) (pc * animateDuration)).setOnProgress((float progress) -> applyCloseStep(params, animateLeftFrom, animateLeftTo, progress)).setOnFinish(this::hideMenu);

			menuPanel.view.startAnimation(a);
		}else{
			// Without animation both layers are hidden at once, and the margin is not reset.
			shadow.hide();
			menuPanel.hide();
		}
	}

	public void applyCloseStep(ViewGroup.MarginLayoutParams params, int animateLeftFrom, int animateLeftTo, float progress){
		// Example: from -100 to -500 at progress 0.25 the margin is -100 + (-400 * 0.25) = -200.
		int actual = animateLeftFrom + (int) ((animateLeftTo - animateLeftFrom) * progress);
		params.leftMargin = actual;
		float pc = 1f - (-(float) params.leftMargin / params.width);
		shadow.view.setAlpha(pc);
		menuPanel.view.requestLayout();
	}

	void hideMenu(){
		// Runs at the end of the close animation, after the panel has reached -width.
		shadow.hide();
		menuPanel.hide();
	}

	void showSettings(ViewWithTouchEvents.Event e){

		// Only UP opens the settings. Moves and other actions on the header are ignored.
		if(e.action == ViewWithTouchEvents.Action.UP){
			//the header navigates to the settings when tapped
			SettingsView newSettingsView = new SettingsView(getContext());
			navigator.replaceContentView(newSettingsView, true);

			//after that we close the sidemenu
			navigator.menuPanel.close(true);
		}
	}
}
