/*
 * Builds the account settings screen as a scrollable column of buttons and wires each button's
 * click stream to a handler through CallbackObserver objects, most of which are kept in
 * disposables. Most handlers open another activity through the navigator's controller, passing
 * extras that pick the form or partner. A user stream from UserService fills the sec_view
 * container with one chat-settings button per partner who is not deleted. Logout runs confirm
 * popup, then AuthService logout on the computation scheduler, then the result on the main thread.
 * Account deletion shows its own confirm popup, and only its ok clicks lead to the delete call.
 */
package de.elbetec.gg.settings;

import functions.CompletionAction;
import functions.ValueConsumer;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import uithread.UiSchedulers;

import events.ClickEvents;

import observable.ClickObservable;
import observable.RxSource;

import observers.CallbackObserver;

import operators.DebounceOperator;
import operators.EmptyResult;
import operators.FilterOperator;

import scheduler.ComputationScheduler;

import subject.DateSubject;

import de.elbetec.gg.common.services.AuthService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.buttons.WideWhiteButton;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ListHelper;

import java.util.List;

/**
 * This view represents the user settings menu.
 * 
 * The user has access to his basic data or can choose to delete his account
 * or to logout.
 */
public class SettingsView extends NavigatorContentView {

	private static final String TAG = "settings:";
	private WideWhiteButton my_data_btn;
	private WideWhiteButton change_email_btn;
	private WideWhiteButton change_pwd_btn;
	private WideWhiteButton select_states_btn;
	private YLayout sec_view;

	public SettingsView(Context context) {
		super(context);
		// Tags this content view with the settings type of Navigator.ContentViewType.
		this.type = Navigator.ContentViewType.settings;
		YLayout scrollLayout;
		// MAIN VIEW
		configure(layout -> layout.setFlex(1.0F));
		// #root:scrollView
		scrollLayout = new YLayout(new ScrollView(context));
		scrollLayout.configure(layout -> {
			layout.setFlex(1.0F);
			layout.setAlignSelf(YogaAlign.CENTER);
			layout.setWidthPercent(100.0F);
			// The column is 100 percent wide but capped at 500dp and centered, so on an 800dp wide
			// screen it is 500dp with 150dp left over on each side.
			layout.setMaxWidth(LayoutUtils.dp(500));
			layout.setOverflow(YogaOverflow.SCROLL);
		});
		appendChild(scrollLayout);

		
		// CONTENT VIEW
		// #root:main
		YLayout mainLayout = new YLayout(context);
		mainLayout.configure(layout -> {
			layout.setWidthPercent(100.0F);
			layout.setFlexDirection(YogaFlexDirection.COLUMN);
			layout.setAlignItems(YogaAlign.STRETCH);
		});
		scrollLayout.appendChild(mainLayout);

		// TOP BUTTONS
		// #root:mainHeader
		YLayout mainHeader = new YLayout(context);
		mainHeader.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(30)));
		mainLayout.appendChild(mainHeader);

		// #root:mainHeader:header
		YLayout header = new YLayout(context);
		mainHeader.appendChild(header);
		header.configure(layout -> {
			layout.setFlexDirection(YogaFlexDirection.ROW);
			layout.setJustifyContent(YogaJustify.SPACE_BETWEEN);
			layout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
			layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
			layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
		});

		// #root:mainHeader:header:text
		YTextView text = new YTextView(context);
		text.applyStyles("label.header_gray");
		text.setText(CommonUtils.i18n("my_account"));
		header.appendChild(text);

		// #root:mainHeader:header:tbIcon 
		GreenButton tbIcon = new IconButton(context, "button.tb_icon");
		tbIcon.setCaption(" ");
		header.appendChild(tbIcon);
		
		// #root:mainHeader:myData
		my_data_btn = new WideWhiteButton(context, "button.wideWhite");
		my_data_btn.setCaption(CommonUtils.i18n("change_my_data"));
		my_data_btn.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
		mainHeader.appendChild(my_data_btn);
		// Each button gets a CallbackObserver of click handler, error consumer and completion
		// action, and the subscription goes into disposables; this first one logs errors itself,
		// while the later ones use the ClickEvents defaults.
		ClickObservable<YButton> obs = my_data_btn.onClick();
		ValueConsumer<YButton> handler = this::onChangeDataClick;
		ValueConsumer<Throwable> func = SettingsView::logStartActivityError;
		CompletionAction actionB = SettingsView::doNothing;
		CallbackObserver<YButton> subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);
		
		// email
		change_email_btn = new WideWhiteButton(context, "button.wideWhite");
		change_email_btn.setCaption(CommonUtils.i18n("change_email"));
		change_email_btn.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
		mainHeader.appendChild(change_email_btn);
		
		
    	obs = change_email_btn.onClick();     
		handler = this::onChangeEmailClick;
		func =  ClickEvents.DEFAULT_ON_ERROR;
		actionB =  ClickEvents.EMPTY_ACTION;
		subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);	
    	
		//change_pwd
		change_pwd_btn = new WideWhiteButton(context, "button.wideWhite");
		change_pwd_btn.setCaption(CommonUtils.i18n("change_pwd"));
		change_pwd_btn.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
		mainHeader.appendChild(change_pwd_btn);
		
    	obs = change_pwd_btn.onClick();     
		handler = this::onChangePasswordClick;
		// Same wiring as the email button: its own click handler, with the shared default error
		// handler and empty completion action.
		func =  ClickEvents.DEFAULT_ON_ERROR;
		actionB =  ClickEvents.EMPTY_ACTION;
		subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);	
		
		//select_states
		select_states_btn = new WideWhiteButton(context, "button.wideWhite");
		select_states_btn.setCaption(CommonUtils.i18n("select_states"));
		mainHeader.appendChild(select_states_btn);
	
    	obs = select_states_btn.onClick();     
		handler = this::onSelectStatesClick;
		func =  ClickEvents.DEFAULT_ON_ERROR;
		actionB =  ClickEvents.EMPTY_ACTION;
		subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);	
	
		// container for partner specific sections: chat settings
		sec_view = new YLayout(context);
		sec_view.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(60)));
		mainLayout.appendChild(sec_view);	
		
        // we listen for the last user and add the partner buttons
        ClickObservable<User> userObservable = Registry.getInstance().resolve(UserService.class)
                .getLastUser()
                .observeOn(UiSchedulers.mainThread());
        
        ValueConsumer<User> userHandler = user -> populatePartnerButtons(context, mainLayout, user);
        ValueConsumer<Throwable> act = ClickEvents.DEFAULT_ON_ERROR;
        CompletionAction actC = ClickEvents.EMPTY_ACTION;
        
        CallbackObserver<User> userSubscription = new CallbackObserver<>(userHandler, act, actC);
        userObservable.subscribe(userSubscription);
        disposables.add(userSubscription);
           
		
		WideWhiteButton troubleshootBtn = new WideWhiteButton(context, "button.wideWhite");
		troubleshootBtn.setCaption(CommonUtils.i18n("mp_troubleshoot"));
		troubleshootBtn.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
		mainLayout.appendChild(troubleshootBtn);

    	obs = troubleshootBtn.onClick();     
		handler = this::onTroubleshootClick;
		func =  ClickEvents.DEFAULT_ON_ERROR;
		actionB =  ClickEvents.EMPTY_ACTION;
		subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);		
		
		
		
		
// logout button
		WideWhiteButton logoutBtn = new WideWhiteButton(context, "button.wideWhite");
		logoutBtn.setCaption(CommonUtils.i18n("mp_logout"));
		logoutBtn.configure(layout -> layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
		mainLayout.appendChild(logoutBtn);
		
		obs = logoutBtn.onClick();  
		// Each logout click goes through confirmLogout, the AuthService logout runs on the
		// computation scheduler, and the result comes back on the main thread for onLogoutResult.
		DebounceOperator<RxParcel> dobs = new DebounceOperator<>(
				obs.flatMap(this::confirmLogout)
	                .observeOn(ComputationScheduler.DEFAULT).flatMap(SettingsView::logoutUser)
	                .observeOn(UiSchedulers.mainThread()), this::onLogoutResult, ClickEvents.EMPTY_CONSUMER);
		
		// Started here but not added to disposables, unlike the other click subscriptions.
		dobs.start();
		
		
		
		WideWhiteButton deleteAccountBtn = new WideWhiteButton(context, "button.wideRed");
		deleteAccountBtn.setCaption(CommonUtils.i18n("delete_account"));
		mainLayout.appendChild(deleteAccountBtn);

    	obs = deleteAccountBtn.onClick();     
		handler = this::onDeleteAccountClick;
		func =  ClickEvents.DEFAULT_ON_ERROR;
		actionB =  ClickEvents.EMPTY_ACTION;
		subscription = new CallbackObserver<>(handler, func, actionB);
		obs.subscribe(subscription);
		disposables.add(subscription);		
		// Fixed 30dp spacer so the red delete button is not flush with the bottom of the scroll
		// content.
		YLayout spacer = new YLayout(context);
		spacer.setHeight(LayoutUtils.dp(30));
		mainLayout.appendChild(spacer);
	}

	@Override
	public void onAttachToNavigator(Navigator navigator) {
		// Calls the base class first, then sets this screen's title and hides the bottom bar while
		// settings is shown.
		super.onAttachToNavigator(navigator);
		navigator.titleBar.setTitle(CommonUtils.i18n("settings_title"));
		navigator.setBottomBarEnabled(false);
		
	}

	private void onChangeDataClick(YButton t) {
		
		Log.d(TAG, "change data click!");
		
		Intent intent =
				new Intent(t.getContext(), EditUserDataController.class);
		// EditUserDataController is shared with the email button; the form_type extra, here
		// edit_user_data and there edit_user_email, selects the form.
		intent.putExtra("form_type","edit_user_data");
		// Reads the navigator field of the base class, so the view must already be attached to a
		// navigator when a click arrives.
		this.navigator.controller.startActivity(intent);
	}
	
	private static void logStartActivityError(Throwable e) {
		Log.e(TAG, "could not start activity: " + e.getLocalizedMessage());
	}
	
	private static void doNothing() {
	}
	
	private void onChangeEmailClick(YButton t) {
		
		Log.d(TAG, "change email click!");
		Intent intent =
				new Intent(t.getContext(), EditUserDataController.class);
		intent.putExtra("form_type","edit_user_email");
		this.navigator.controller.startActivity(intent);
	}

	private void onChangePasswordClick(YButton t) {
		
		Log.d(TAG, "change pwd click!");
		Intent intent =
				new Intent(t.getContext(), ChangePasswordController.class);
		this.navigator.controller.startActivity(intent);
	}
	
	private void onSelectStatesClick(YButton t) {
		
		Log.d(TAG, "select_states click!");
		Intent intent =
				new Intent(t.getContext(), SelectStatesController.class);
		this.navigator.controller.startActivity(intent);
	}
	
	/*
	 * adds a chat settings button for every partner of the user
	 * that is not deleted
	 */
	public void populatePartnerButtons(Context context, YLayout layout, User user) {
		
		// The log counts all partners, including deleted ones that the next line filters out.
		Log.d(TAG, "partners of user: " + user.partners.size());
		// Example: a user with three partners, one marked deleted, gets the title and two buttons;
		// with none left, no title is added and the loop does nothing.
		List<Partner> partners = ListHelper.filter(user.partners, partner -> !user.isPartnerDeleted(partner));
		if (partners.size() > 0) {
			YTextView title = new YTextView(context);
			title.applyStyles("label.header_gray");
			title.setText(CommonUtils.i18n("settings_chat"));
			title.configure(titleLayout -> {
				titleLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
				titleLayout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
				titleLayout.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
			});
			sec_view.appendChild(title);
		}
		// Each call appends to sec_view without removing children from an earlier call.
		for (Partner partner : partners) {
			WideWhiteButton chatBtn = new WideWhiteButton(context, "button.wideWhite");
			chatBtn.setCaption(CommonUtils.i18n("edit_chat_settings", new String[] { partner.getFullName() }));
			chatBtn.configure(btnLayout -> btnLayout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1)));
			sec_view.appendChild(chatBtn);
			
			ClickObservable<YButton> clicks = chatBtn.onClick();
			// The lambda captures this loop's partner, so each button opens the settings of its
			// own partner.
			CallbackObserver<YButton> chatSubscription = new CallbackObserver<>(
					(YButton clicked) -> onEditChatSettingsClick(partner, clicked),
					ClickEvents.DEFAULT_ON_ERROR,
					ClickEvents.EMPTY_ACTION);
			clicks.subscribe(chatSubscription);
			disposables.add(chatSubscription);
		}
		// Re-applies layout from mainLayout downward so the newly appended title and buttons are
		// measured and shown.
		layout.applyToChildren();
	}
	
	public void onEditChatSettingsClick(Partner partner, YButton t) {
		
		Log.d(TAG, "change partner chat settings click!");
		Intent intent =
				new Intent(t.getContext(), EditChatSettingsController.class);
		Bundle bundle = new Bundle();
		// The partner's id is the only extra; EditChatSettingsController gets it under the key
		// partner_id.
		bundle.putLong("partner_id", partner.id);
		intent.putExtras(bundle);
		this.navigator.controller.startActivity(intent);
	}
	

	private void onDeleteAccountClick(YButton t) {
		
		Log.d(TAG, "delete account click");
		
		//The user is asked if he really means
		// to delete his account
		PopUp popUp = new PopUp(PopUp.Type.confirm,"",CommonUtils.i18n("confirm_delete_account"));	
		this.navigator.showPopUp(popUp);
		
		DateSubject<PopUp.ClickType> subject = popUp.subject;
		// Keeps only ok clicks, so cancelling the popup never reaches the delete call; the
		// closeDeletePopUp consumer closes the popup.
		FilterOperator<PopUp.ClickType> okClicks = new FilterOperator<>(subject, SettingsView::isOkClick, 0);
		ClickObservable<PopUp.ClickType> obs = new DebounceOperator<>(okClicks, this::closeDeletePopUp, ClickEvents.EMPTY_CONSUMER)
				.observeOn(ComputationScheduler.DEFAULT);
		obs.subscribe(new CallbackObserver<>(this::onDeleteAccountConfirmed,
				SettingsView::logDeleteAccountError,
				SettingsView::doNothing));
	}
	
	/**
	 * Filter predicate for the delete confirmation: true only for PopUp.ClickType.ok.
	 */
	private static boolean isOkClick(PopUp.ClickType type) {
		return type == PopUp.ClickType.ok;
	}
	
	/**
	 * The click type is ignored; any value that gets through the filter just closes the current
	 * popup.
	 */
	private void closeDeletePopUp(PopUp.ClickType type) {
		this.navigator.closePopUp();
	}
	
	private static void logDeleteAccountError(Throwable e) {
		Log.e(TAG, "sth went wrong during account delete " + e.getLocalizedMessage());
	}
	
	
	/*
	 * Delete the user account
	 */
	private void onDeleteAccountConfirmed(PopUp.ClickType type) {	
		
		ClickObservable<RxParcel> result = Registry.getInstance().resolve(AuthService.class).delete()
				.observeOn(UiSchedulers.mainThread());
		CallbackObserver<RxParcel> deleteSubscription = new CallbackObserver<>(
				this::onDeleteAccountResult, ClickEvents.DEFAULT_ON_ERROR, ClickEvents.EMPTY_ACTION);
		result.subscribe(deleteSubscription);
		disposables.add(deleteSubscription);
	}
	
	private void onDeleteAccountResult(RxParcel result) {
		// Any type other than SUCCESS shows the parcel's message in an alert; a success result
		// does nothing here.
		if(result.type != RxParcel.Type.SUCCESS) {
			
			PopUp popUp = new PopUp(PopUp.Type.alert,"",result.message);
			this.navigator.showPopUp(popUp);
		}
		
	}
	
	private void onTroubleshootClick(YButton t)
	{

		Log.d(TAG, "troubleshootBtn click!");

		Intent intent =
				new Intent(t.getContext(), TroubleshootController.class);

		this.navigator.controller.startActivity(intent);
	}
	
	/*
	 * this method will show a loading message on the popUp 
	 */
	public RxSource<YButton> logoutIfConfirmed(YButton t, PopUp.ClickType popUpClick) {
		// On ok, the confirm popup is replaced by a busy popup and the button is passed on, which
		// lets logoutUser run.
		if(popUpClick == PopUp.ClickType.ok) {
			navigator.showPopUp(PopUp.busy("", CommonUtils.i18n("doing_logout")));
            return ClickObservable.just(t);
        } 
		
        // On any other click the popup closes, the button's busy state is cleared, and
        // EmptyResult.INSTANCE is returned so no logout follows.
        this.navigator.closePopUp();
        t.setBusy(false);
        return EmptyResult.INSTANCE;

	}
	
	/*
	 * confirm the user really wants to logout.
	 */
	private RxSource<YButton> confirmLogout(YButton t) {
		PopUp popUp = PopUp.confirm("", CommonUtils.i18n("logout_warning"));
		popUp.confirmLabel = CommonUtils.i18n("mp_logout");
    	this.navigator.showPopUp(popUp);
    	// Every click on the popup's subject is mapped through logoutIfConfirmed, which decides
    	// whether the logout goes ahead.
    	return popUp.subject.flatMap((PopUp.ClickType popUpClick) -> logoutIfConfirmed(t, popUpClick));
	}
	
	/*
	 * performs the actual logout.
	 */
	 private static RxSource<RxParcel> logoutUser(YButton t) {		 
		 // The button is ignored; the result parcel comes from the AuthService resolved from the
		 // Registry.
		 return Registry.getInstance().resolve(AuthService.class).logout();         
	 }

	 /*
	  * logout finished. close PopUp.
	  * TODO: check error type: offline
	  */
	private void onLogoutResult(RxParcel parcel) {
		
	    // Only the ERROR type shows an alert, which replaces the busy popup; every other type
	    // closes it.
	    if (parcel.type == RxParcel.Type.ERROR ) {
	       	PopUp popUp = PopUp.alert("", parcel.message);
	       	this.navigator.showPopUp(popUp);
	    } else {
        	this.navigator.closePopUp(); 
	    } 
	}

}
