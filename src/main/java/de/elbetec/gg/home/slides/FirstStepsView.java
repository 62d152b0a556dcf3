/*
 * Shows a fixed first-steps guide: a header, a caption, four numbered steps whose texts come from
 * i18n keys, a note on connected status, and a Start button that swaps this screen for a
 * FamilyView. The layout is built once in the constructor, using small static helpers passed to
 * configure. The vertical scroll offset is kept across saved state. getState writes it and
 * setState reads it into scrollPosition. onLayoutSet then posts restoreScroll so the offset is
 * applied only after layout.
 */
package de.elbetec.gg.home.slides;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

public class FirstStepsView extends NavigatorContentView {

	private static final String TAG = "lo:";
	/**
	 * Kept as a field so getState and restoreScroll can reach the underlying scroll view.
	 */
	private ScrollViewWithPanel scroll;
	private YLayout cont;
	private String title;
	private String file;

	/**
	 * Stays 0 unless setState supplies a saved offset; only restoreScroll reads it.
	 */
	private int scrollPosition = 0;

	public FirstStepsView(Context context) {
		super(context);

		setFlex(1);
		scroll = new ScrollViewWithPanel(context);
		appendChild(scroll);
		{
			// Centering the panel's children together with the 500 dp cap in applyRootLayout keeps
			// the content centered on wide screens.
			scroll.panel.setAlignItems(YogaAlign.CENTER);
			cont = new YLayout();
			cont.configure(FirstStepsView::applyRootLayout);
			scroll.panel.appendChild(cont);
			{
				YTextView header = new YTextView(context);
				header.applyStyles("label.header_gray");
				header.setText(CommonUtils.i18n("first_steps_title"));
				header.configure(FirstStepsView::applyHeaderLayout);
				cont.appendChild(header);

				YTextView info = new YTextView(context);
				info.applyStyles("label");
				info.setText(CommonUtils.i18n("fs_caption"));
				info.configure(FirstStepsView::applyBottomSpacing);
				cont.appendChild(info);
				{
					YLayout wrapper = new YLayout(context);
					wrapper.applyStyles(".bgr_white");
					wrapper.configure(FirstStepsView::applyPadding);
					cont.appendChild(wrapper);
					{
						// Steps 1 to 4 use the keys fs_1 to fs_4 and their _caption variants; only
						// step 4 is passed last = true.
						wrapper.appendChild(createStep(context, "1", false));
						wrapper.appendChild(createStep(context, "2", false));
						wrapper.appendChild(createStep(context, "3", false));
						wrapper.appendChild(createStep(context, "4", true));
					}
					{
						YLayout head = new YLayout(context);
						head.applyStyles(".green_border");
						head.configure(FirstStepsView::applyBottomMargin10);
						wrapper.appendChild(head);


						YTextView l = new YTextView(context);
						l.applyStyles("label.header_gray");
						l.setText(CommonUtils.i18n("fs_connected"));
						l.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						l.configure(FirstStepsView::applyRowCentered);
						head.appendChild(l);

						{
							YLayout bottomPart = new YLayout(context);
							bottomPart.configure(FirstStepsView::applyNoStyle);
							head.appendChild(bottomPart);


							YTextView icon = new YTextView(context);
							icon.applyStyles("label");
							icon.setText(CommonUtils.i18n("fs_grey_symbol"));
							icon.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
							icon.configure(FirstStepsView::applyVerticalMargin);
							bottomPart.appendChild(icon);
						}
					}
				}
				{
					YLayout bGroup = new ButtonGroup();
					cont.appendChild(bGroup);

					// Button "Start":
					GreenButton startButton = new GreenButton(context, "button.green");
					startButton.setCaption(CommonUtils.i18n("start"));
					startButton.configure(FirstStepsView::applyFlexPadding);
					bGroup.appendChild(startButton);
					f2.b_2 startClicks = startButton.onClick();
					// The handler for openFamily is added to disposables, like the other handlers.
					m2.c startObserver = new m2.c(v -> openFamily(context, (YButton) v), k2.b_2.e, k2.b_2.c);
					startClicks.l(startObserver);
					disposables.add(startObserver);
				}
			}
		}
	}

	static void applyRowCentered(YLayout yButton) {
		yButton.setFlexDirection(YogaFlexDirection.ROW);
		yButton.setAlignItems(YogaAlign.CENTER);
	}


	static void applyNoStyle(YLayout yButton) {
	}


	static void applyVerticalMargin(YLayout yButton) {
		yButton.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(20));
	}

	static void applyBottomMargin10(YLayout yButton) {
		yButton.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
	}

	/**
	 * Flex 1 lets the Start button fill the button group's width.
	 */
	static void applyFlexPadding(YLayout yButton) {
		yButton.setFlex(1);
		yButton.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(63));
		yButton.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(20));
	}

	static void applyPadding(YLayout yButton) {
		yButton.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(20));
		yButton.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
	}

	static void applyBottomSpacing(YLayout yButton) {
		yButton.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(30));
		yButton.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
	}

	static void applyHeaderLayout(YLayout yButton) {
		yButton.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
		yButton.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
		yButton.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
	}

	/**
	 * A column at full width up to 500 dp whose children stretch to that width.
	 */
	static void applyRootLayout(YLayout yButton) {
		yButton.setMaxWidth(LayoutUtils.dp(500));
		yButton.setWidthPercent(100);
		yButton.setFlexDirection(YogaFlexDirection.COLUMN);

		yButton.setAlignItems(YogaAlign.STRETCH);
	}

	static void applyStepBottomMargin(YLayout step) {
		step.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
	}

	/**
	 * Caps the text column at 260 dp so the text wraps beside the icon.
	 */
	static void applyStepTextColumn(YLayout step) {
		step.setFlexDirection(YogaFlexDirection.COLUMN);

		step.setMaxWidth(LayoutUtils.dp(260));
	}

	static void applyStepRightMargin(YLayout icon) {
		icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
	}

	/**
	 * The icon and text column sit side by side, aligned at the top, with 40 dp between steps.
	 */
	private static void applyStepRow(YLayout step) {
		step.setFlexDirection(YogaFlexDirection.ROW);

		step.setAlignItems(YogaAlign.FLEX_START);

		step.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(40));
	}

	/**
	 * Builds one step row: an icon, then a column with header key fs_<step> and caption key
	 * fs_<step>_caption. For step "2" the keys are fs_2 and fs_2_caption. When last is true, the
	 * turquoise icon style is applied on top of the green one.
	 */
	private YLayout createStep(
			Context context,
			String step,
			boolean last) {

		YLayout step1 = new YLayout(context);
		step1.configure(FirstStepsView::applyStepRow);
		{
			YTextView icon = new YTextView(context);
			icon.setText(CommonUtils.toIcon("icon_user"));
			icon.applyStyles("label.icon.icon53.green");
			if (last) icon.applyStyles("label.icon.icon53.turquoise");

			icon.configure(FirstStepsView::applyStepRightMargin);
			step1.appendChild(icon);


			YLayout wrapper = new YLayout(context);
			wrapper.configure(FirstStepsView::applyStepTextColumn);
			step1.appendChild(wrapper);
			{
				YTextView header = new YTextView(context);
				header.applyStyles("label.header_gray");
				header.setText(CommonUtils.i18n("fs_" + step));
				header.configure(FirstStepsView::applyStepBottomMargin);
				wrapper.appendChild(header);

				YTextView info = new YTextView(context);
				info.applyStyles("label");
				info.setText(CommonUtils.i18n("fs_" + step + "_caption"));
				wrapper.appendChild(info);
			}
		}

		return step1;
	}


	/**
	 * Adds the current scroll Y under "scroll". Any exception from the scroll view or the put is
	 * swallowed, so the base state is still returned.
	 */
	@Override
	public JSON getState() {
		JSON s = super.getState();
		try {
			s.put("scroll", scroll.getScrollView().getScrollY());
		} catch (Exception ignored) {
		}
		return s;
	}

	@Override
	public void onLayoutSet() {
		super.onLayoutSet();
		Log.d(TAG, "layout set, got scroll: " + scrollPosition);

		// Posting defers the scroll until the current layout pass is done, so it does not run
		// against content that has not been measured yet.
		scroll.getScrollView().post(
				() -> restoreScroll());
	}

	void restoreScroll() {
		scroll.getScrollView().scrollTo(0, scrollPosition);
	}

	@Override
	public void onAttachToNavigator(Navigator navigator) {
		super.onAttachToNavigator(navigator);

		this.navigator.titleBar.setTitle(CommonUtils.i18n("first_steps_title"));
		navigator.setBottomBarEnabled(false);

		navigator.titleBar.setRightButtonVisible(false);
	}

	/**
	 * Uses the "scroll" entry that getState writes and calls navigator directly, so navigator must
	 * already be set. It re-applies the title and bottom-bar setting as onAttachToNavigator does.
	 */
	@Override
	public void setState(JSON state) {
		super.setState(state);
		scrollPosition = state.q("scroll").integerValue();
		navigator.titleBar.setTitle(CommonUtils.i18n("first_steps_title"));
		navigator.setBottomBarEnabled(false);
	}

	/**
	 * Creates a new FamilyView with the given context and passes it to
	 * navigator.replaceContentView; the button is not used.
	 */
	public void openFamily(Context context, YButton startButton) {
		FamilyView fv = new FamilyView(context);
		navigator.replaceContentView(fv, false);
	}
}
