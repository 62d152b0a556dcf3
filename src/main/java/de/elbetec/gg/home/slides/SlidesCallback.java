/*
 * Static slide callbacks selected by mode alone. They cover layout configurators for the
 * first-steps, info, LAG info and chat views, plus mappers, a consumer, a predicate and a combiner
 * for the LAG info and chat refresh streams. Each method except run has its own mode table and
 * sends every unlisted mode to a SingleChatView default, so a mode meant for one method gives
 * unrelated behaviour in another.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.libs.layout.YLayout;

public final class SlidesCallback implements YLayout.YLayoutConfigurator, functions.Mapper, functions.RxConsumer, functions.ClickHandler, functions.BiMapper, functions.Action {
	public final int mode;

			/**
			 * Holds no view reference; everything a callback uses arrives as a method argument.
			 */
			public SlidesCallback(int i) { mode=i; }
			@Override public void configure(YLayout layout) {
				// Modes 0 to 11 style first-steps layouts, 12 styles the info view, and 15 and 18
				// to 20 style LAG info; any other mode, such as 13, styles a chat header.
				switch(mode) { case 0 : {
				FirstStepsView.applyRowCentered(layout);break;}case 1 : {
				FirstStepsView.applyNoStyle(layout);break;}case 2 : {
				FirstStepsView.applyVerticalMargin(layout);break;}case 3 : {
				FirstStepsView.applyStepRightMargin(layout);break;}case 4 : {
				FirstStepsView.applyStepTextColumn(layout);break;}case 5 : {
				FirstStepsView.applyStepBottomMargin(layout);break;}case 6 : {
				FirstStepsView.applyRootLayout(layout);break;}case 7 : {
				FirstStepsView.applyHeaderLayout(layout);break;}case 8 : {
				FirstStepsView.applyBottomSpacing(layout);break;}case 9 : {
				FirstStepsView.applyPadding(layout);break;}case 10 : {
				FirstStepsView.applyFlexPadding(layout);break;}case 11 : {
				FirstStepsView.applyBottomMargin10(layout);break;}case 12 : {
				InfoView.applyContentLayout(layout);break;}case 15 : {
				LAGInfoView.applyFillLayout(layout);break;}case 18 : {
				LAGInfoView.applyListStyle(layout);break;}case 19 : {
				LAGInfoView.applySectionMargins(layout);break;}case 20 : {
				LAGInfoView.applyItemMargins(layout);break;} default : {
				SingleChatView.styleHeader(layout);break;}
				}
			}
			@SuppressWarnings("unchecked")@Override public Object apply(final Object o) {
				// Mode 13 takes a parcel, 14 an Integer, 21 a String and 26 a parcel; any other
				// mode expects a button for refreshMessages.
				switch(mode) { case 13 : {
				return LAGInfoView.getRefreshKey((de.elbetec.libs.common.RxParcel)o);}case 14 : {
				return LAGInfoView.loadDatabaseParcel((java.lang.Integer)o);}case 21 : {
				return LAGInfoView.refreshDocuments((java.lang.String)o);}case 26 : {
				return SingleChatView.getTriggerNumber((de.elbetec.libs.common.RxParcel)o);} default : {
				return SingleChatView.refreshMessages((de.elbetec.libs.layout.YButton)o);}
				}
			}
			@Override public void accept(final Object value) {
				switch(mode) { case 16 : {
				// Both branches take a Throwable; mode 16 uses the LAG info handler and every
				// other mode uses the chat one.
				LAGInfoView.ignoreErrorBody((java.lang.Throwable)value);break;}default : {
				SingleChatView.ignoreError((java.lang.Throwable)value);break;}
				}
			}
			/**
			 * Ignores mode and always calls the LAG info no-op.
			 */
			@Override public void run() {
				LAGInfoView.noAction();
			}
			@Override public boolean test(final Object t) {
				switch(mode) { case 22 : {
				return LAGInfoView.isDocumentsUpdateParcel((de.elbetec.libs.common.RxParcel)t);} default : {
				return SingleChatView.isUpdatedMessages((de.elbetec.libs.common.RxParcel)t);}
				}
			}
			@Override public Object combine(final Object left, final Object right) {
				// Mode 23 combines a parcel with the user; any other mode expects an Integer on
				// the left and builds a trigger parcel from it.
				switch(mode) { case 23 : {
				return SingleChatView.attachUser((de.elbetec.libs.common.RxParcel)left, (de.elbetec.gg.model.User)right);} default : {
				return SingleChatView.createTriggerParcel((java.lang.Integer)left ,(de.elbetec.gg.model.User)right);}
				}
			}
		}
