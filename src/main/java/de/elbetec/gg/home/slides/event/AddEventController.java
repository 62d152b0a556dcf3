/*
 * Builds the screen for creating a calendar event: a scrollable panel with a header, an info
 * button that opens a flyout, form fields rendered from an XML asset, and a save button. Form
 * field changes arrive on the main thread, where onFieldChanged adjusts dependent fields (date
 * modes, end limits, child and partner choices, repeat options) and relayoutField re-applies the
 * rendered fields. When the user subject emits, attachUser adds child checkboxes and person
 * radioboxes, re-renders if it added any, and seeds the start and end times. A save click is
 * validated on the main thread, given the latest user and persisted in the background, then
 * reported to other services before onSaved closes the screen.
 */
package de.elbetec.gg.home.slides.event;

import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.fields.CaptionField;
import de.elbetec.libs.forms.fields.CheckboxField;
import de.elbetec.libs.forms.fields.RadioboxField;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;

import mainthread.AndroidSchedulers;
import streams.ClickObservable;
import functions.ClickEvents;
import observers.ClickSubscriber;
import operators.EmptyResult;
import operators.ReplayOperator;
import operators.SideEffectObservable;
import operators.SideEffectObserver;
import schedulers.ComputationScheduler;
import subjects.UserSubject;

public class AddEventController extends RootController {
	/**
	 * The single form behind every field; onFieldChanged, attachUser, validateForm and the
	 * instance-state methods all read and change it.
	 */
	private Form frm;
	private GreenButton addButton;
	/**
	 * Holds the rendered form rows; attachUser empties and refills it whenever it adds fields.
	 */
	private YLayout fieldsContainer;
	/**
	 * Start time to prefill, parsed from the "selectedDate" intent extra; when it stays null
	 * attachUser uses the current time instead.
	 */
	public Date preferredDate;

	/**
	 * User most recently received by attachUser; onFieldChanged reads it for partner lookups, so
	 * the partner logic is skipped until a user has arrived.
	 */
	private User lastUser;

	private final String TAG = "frm: create_event";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra is read with the same yyyyMMddHHmmss pattern the form uses for its date
		// values.
		String selectedDateStr = this.getIntent().getStringExtra("selectedDate");
		if (selectedDateStr != null)
			this.preferredDate = DateHelper.parse(selectedDateStr, "yyyyMMddHHmmss");

		this.navigator.titleBar.setTitle(CommonUtils.i18n("add_event_title"));

		final ScrollViewWithPanel container = new ScrollViewWithPanel(this);
		this.navigator.content.appendChild(container);
		container.setFlex(1);



		YLayout root = new YLayout(this);
		root.configure(AddEventController::applyRowLayout);
		container.panel.appendChild(root);

		YTextView title = new YTextView(this);
		title.applyStyles("label.header_gray");
		title.setText(CommonUtils.i18n("create_new_event"));
		title.configure(AddEventController::applyTitleLayout);
		root.appendChild(title);

		final IconButton btnInfo = new IconButton(this, "button.tb_icon");
		btnInfo.setCaption(CommonUtils.toIcon("icon_info"));
		btnInfo.configure(AddEventController::applyInfoButtonLayout);
		root.appendChild(btnInfo);

		YLayout btnInfoContent = new YLayout(this);
		btnInfoContent.configure(AddEventController::applyFlyoutHeaderLayout);
		btnInfoContent.applyStyles("flyout.header");

		final YTextView btnInfoTxt = new YTextView(this);
		btnInfoTxt.applyStyles("label");
		btnInfoContent.appendChild(btnInfoTxt);

		// The flyout shows only btnInfoTxt, whose text is set just before each show, so the info
		// button and the event-type title share one flyout.
		final FlyOut flyOut = new FlyOut(FlyOutType.message, "", btnInfoContent);


		// The info click handler is added to disposables so it is released with the screen's other
		// subscriptions.
		ClickSubscriber infoClickSubscriber = new ClickSubscriber(e -> onInfoClick(btnInfoTxt, flyOut, (YButton) e),
				ClickEvents.DEFAULT_ERROR_HANDLER, ClickEvents.EMPTY_ACTION);
		btnInfo.onClick().subscribe(infoClickSubscriber);
		disposables.add(infoClickSubscriber);

		fieldsContainer = new YLayout(this);
		container.panel.appendChild(fieldsContainer);

		final String formXML = Filesystem.getAssetContent(this, "forms/create_new_event.xml");
		frm = new Form(formXML);
		// The renderer is rooted at the scroll container; relayoutField and onRestoreInstanceState
		// later re-apply fields through this renderer.
		frm.layoutRenderer = new GGFormRenderer();
		frm.layoutRenderer.setRootView(container);

		addButton = new GreenButton(this, "button.gray");
		addButton.setCaption(CommonUtils.i18n("save"));


		// re-apply the changed fields after the form logic below has run
		ClickSubscriber fieldChangeSubscriber = new ClickSubscriber(e -> relayoutField((Field) e),
				ClickEvents.DEFAULT_ERROR_HANDLER, ClickEvents.EMPTY_ACTION);

		// onFieldChanged is wired as the side effect and relayoutField as the subscriber; only
		// fieldChangeSubscriber goes into disposables.
		frm.changedFieldsObservable.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SideEffectObserver(fieldChangeSubscriber, e -> onFieldChanged(btnInfoTxt, flyOut, (Field) e),
						ClickEvents.EMPTY_CONSUMER, ClickEvents.EMPTY_ACTION, ClickEvents.EMPTY_ACTION));
		disposables.add(fieldChangeSubscriber);

		// This first render holds only the fields from the XML; the child and person fields are
		// added later by attachUser, which renders again.
		List<YLayout> uis = this.frm.render(this);

		for (YLayout ui : uis)
			this.fieldsContainer.appendChild(ui);

		/* GET CONNECTED CHILDREN ONCE USER ID IS KNOWN */
		UserSubject userSubject = Registry.getInstance().resolve(UserService.class).getSubject();
		ClickSubscriber userSubscriber = new ClickSubscriber(e -> attachUser((User) e),
				ClickEvents.DEFAULT_ERROR_HANDLER, ClickEvents.EMPTY_ACTION);
		// The user stream is replayed and observed on the main thread because attachUser changes
		// form fields and view children.
		new ReplayOperator(userSubject).observeOn(AndroidSchedulers.mainThread())
				.subscribe(userSubscriber);
		disposables.add(userSubscriber);

		// Empty layout with flex 1 and margins, placed between the fields and the button group so
		// it takes up the leftover height.
		YLayout buttonsRoot = new YLayout(this);
		buttonsRoot.configure(AddEventController::applyFieldsContainerLayout);
		container.panel.appendChild(buttonsRoot);


		YLayout btnRoot = new ButtonGroup();
		container.panel.appendChild(btnRoot);
		btnRoot.appendChild(addButton);

		// Clicks pass the busy check, are validated on the main thread, then move to the
		// background where the latest user is stored as the "user" meta before saveEvent; a failed
		// validation gives EmptyResult instead of a parcel.
		ClickObservable savedEvents = addButton.onClickWithBusyCheck().observeOn(AndroidSchedulers.mainThread())
				.flatMap((YButton e) -> validateForm(e))
				.observeOn(ComputationScheduler.BACKGROUND)
				.withLatestFrom(Registry.getInstance().resolve(UserService.class).getLastUser(), (t1,t2)->{
					RxParcel parcel = (RxParcel) t1;
					parcel.setMeta("user", t2);
					return parcel;
				})
		.flatMap((RxParcel e) -> saveEvent(e));

		ClickSubscriber saveSubscriber = new ClickSubscriber(e -> onSaved((RxParcel) e),
				e -> handleError((Throwable) e), this::onSaveDisposed);
		// Along the saved stream, other screens get an "updated_events" parcel and the backend is
		// asked to sync events; the result then returns to the main thread for onSaved.
		new SideEffectObservable(savedEvents, e->{
							Registry.getInstance().resolve(AppService.class).send(new RxParcel("updated_events"));
							Registry.getInstance().resolve(BackendService.class).syncEvents();
						}, ClickEvents.EMPTY_CONSUMER)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(saveSubscriber);
		disposables.add(saveSubscriber);
	}

	/**
	 * Sets the flyout text for the general info and marks the view dirty so the new text is laid
	 * out before the flyout opens.
	 */
	void onInfoClick(YTextView btnInfoTxt, FlyOut flyOut, YButton button) {
		btnInfoTxt.setText(CommonUtils.i18n("create_new_event_info_create"));
		btnInfoTxt.dirty();

		navigator.showFlyOut(flyOut);
	}

	/**
	 * Re-applies the form's fields through its renderer and recomputes child layouts, so changes
	 * made in onFieldChanged (disabled flags, values, properties) become visible.
	 */
	void relayoutField(Field field) {
		field.getForm().layoutRenderer.applyFields(false, true);
		this.root.applyToChildren();
	}

	/**
	 * Handles a single changed field; the button style is refreshed first, then each block below
	 * acts only when the field name matches, so one call can change many other fields.
	 */
	void onFieldChanged(YTextView btnInfoTxt, FlyOut flyOut, Field field) {
		//update add-event-button style
		this.updateAddButtonStyle();



		// Switching "allday" sets the picker mode of both "from" and "to" to date only or to date
		// and time.
		if (field.name.equals("allday")){
			if (field.value.equals("true")){
				field.getForm().getField("from").properties.put("mode", "date");
				field.getForm().getField("to").properties.put("mode", "date");
			}else{
				field.getForm().getField("from").properties.put("mode", "dateTime");
				field.getForm().getField("to").properties.put("mode", "dateTime");
			}
		}

		// An unparsable or empty start falls back to now. The end may not come earlier than five
		// minutes after the start, set as the minimumDate property of "to".
		if (field.name.equals("from")){
			Date start = DateHelper.parse(field.value, "yyyyMMddHHmmss");
			if (start == null)
				start = new Date();
			Date earliestEnd = DateHelper.add(start, Calendar.MINUTE, 5);
			final String earliestEndStr = DateHelper.format(earliestEnd, "yyyyMMddHHmmss");


			field.getForm().getField("to").properties.put("minimumDate", earliestEndStr);

			Date end = DateHelper.parse(field.getForm().getValue("to"), "yyyyMMddHHmmss");
			if (end == null)
				end = new Date();


			//Starting time is later than ending
			if (field.getForm().getValue("allday").equals("true")){

				// For all-day events "to" is moved only when the start is after the end, and then
				// to the earliest allowed end.
				if (start.after(end)){
					field.getForm().setValue("to", DateHelper.format(earliestEnd, "yyyyMMddHHmmss"));
				}
			}else{


				// Timed events keep at least one hour. Example: from 10:00 and to 10:30 gives
				// 09:30 after subtracting 3600 seconds; 10:00 is after that, so "to" becomes
				// 11:00.
				if (start.after(DateHelper.addSeconds(end, -3600L))) {
					end = DateHelper.addSeconds(start, 3600L);
					field.getForm().setValue("to", DateHelper.format(end, "yyyyMMddHHmmss"));
				}
			}


		}

		// The "umgang_person" fields can be chosen only while the event type is "umgang".
		if(field.name.equals("eventtype")) {
			if (field.value.equals("umgang")) {
				for (Field fld : field.getForm().getFields()) {
					if (fld.name.equals("umgang_person")) {
						fld.disabled = false;
					}
				}
			}
			else {
				for (Field fld : field.getForm().getFields()) {
					if (fld.name.equals("umgang_person")) {
						fld.disabled = true;
					}
				}
			}
		}

		// Child checkboxes are named "ch_" plus the child id; each change first re-enables all of
		// them and collects the checked ids.
		if (field.name.matches("^ch_([0-9]+)$")) {
			ArrayList<Field> kidFields = new ArrayList<>();
			for (Field fld : this.frm.getFields())
				if (fld.name.matches("^ch_([0-9]+)$"))
					kidFields.add(fld);

			//enable all child-fields
			for (Field fld : kidFields) {
				fld.disabled = false;
			}

			ArrayList<Field> checkedKidFields = new ArrayList<Field>();
			ArrayList<Long> checkedKidIds = new ArrayList<Long>();
			for (Field fld : kidFields) {
				if (fld.value.equals("true")) {
					checkedKidFields.add(fld);
					checkedKidIds.add(Long.parseLong(fld.name.replace("ch_", "")));
				}
			}



			//find partner for child
			User lastuser = this.lastUser;
			if (lastuser != null) {
				long partnerUserId = -1;
				// Scans the user's relations for another user linked to a checked child; with
				// several matches the last relation found wins.
				for (UserToChild rel : lastuser.relations) {
					if(rel.userId != lastuser.id) {
						if(checkedKidIds.contains(rel.childId)) {
							partnerUserId = rel.userId;
						}
					}
				}
				//partner found
				if (partnerUserId != -1) {

					//find all children of partner
					ArrayList<Long> partnerChildren = new ArrayList<>();
					// Collects every child linked to that partner; the checkboxes of all other
					// children are then disabled, so only the partner's children can be combined.
					for (UserToChild rel : lastuser.relations) {
						if (rel.userId == partnerUserId)
							partnerChildren.add(rel.childId);
					}


					//disable if you are not a 1st partner-child
					for (Field fld : kidFields) {
						if(partnerChildren.contains(Long.parseLong(fld.name.replace("ch_", ""))) == false){
							fld.disabled = true;
						}

					}

					for (Field fld : field.getForm().getFields()) {
						//update name of 2nd partner
						if (fld.name.equals("umgang_person") && fld.properties.containsKey("option") && fld.properties.get("option").equals("partner") ) {
							fld.title = CommonUtils.i18n("umgang_person");
							for (User usr : lastuser.partners) {
								if(usr.id.equals(partnerUserId))
									fld.title = usr.getFullName();
							}
						}
					}

				}
			}

			// The event_type group is enabled only while at least one child is checked; inside it
			// "umgang_person" still stays disabled unless the type is "umgang".
			if (checkedKidFields.size() != 0) {
				for (Field fld : field.getForm().getFieldset("create_new_event").getGroup("event_type").fields) {
					fld.disabled = false;
					if (fld.name.equals("umgang_person"))
						fld.disabled = !field.getForm().getValue("eventtype").equals("umgang");
				}
			}
			else {
				for (Field fld : field.getForm().getFieldset("create_new_event").getGroup("event_type").fields)
					fld.disabled = true;
			}
		}


		// Checking the event_type_title field opens the shared flyout with the event-type
		// explanation text.
		if(field.name.equals("event_type_title") && field.value !=null && field.value.equals("true")){

			btnInfoTxt.setText(CommonUtils.i18n("create_new_event_info_text"));
			btnInfoTxt.dirty();

			navigator.showFlyOut(flyOut);

		}

		// Turning repeat off clears the chosen repeat option and disables "event_repeat", "freq"
		// and "until".
		if (field.name.equals("repeat")){
			if (field.value.equals("true")){
				for(Field fld : field.getForm().getFields()){
					if (fld.name.equals("event_repeat"))
						fld.disabled = false;
				}
			}else{
				for(Field fld : field.getForm().getFields()){
					if (fld.name.equals("event_repeat")){
						field.getForm().setValue(fld.name, "");
						fld.disabled = true;
					}
					if (fld.name.equals("freq"))
						fld.disabled = true;

					if (fld.name.equals("until"))
						fld.disabled = true;

				}
			}
		}


		// Runs only while repeat is on. An empty choice keeps the options selectable but locks
		// "freq" and "until".
		if (field.name.equals("event_repeat") && field.getForm().getValue("repeat").equals("true")){
			if(field.value.equals("")){
				for(Field fld : field.getForm().getFields()){
					if (fld.name.equals("event_repeat"))
						fld.disabled = false;

					if (fld.name.equals("freq"))
						fld.disabled = true;

					if (fld.name.equals("until"))
						fld.disabled = true;

				}

			}else{
				final Form form = field.getForm();
				// Choosing an option resets "until" to the literal "unbegrenzt" and unlocks "freq"
				// and "until".
				form.setValue("until", "unbegrenzt");
				for(Field fld : field.getForm().getFields()) {

					if (fld.name.equals("freq") || fld.name.equals("until")){
						fld.disabled = false;
					}

					// Options other than the chosen one are disabled, so only the selected repeat
					// option stays active.
					if (fld.name.equals("event_repeat")){
						if(fld.properties.get("option") != null
								&& !fld.properties.get("option").equals(field.value)){
							fld.disabled = true;
						}
					}

					if (field.value.equals("daily")){
						Field frequency = field.getForm().getField("freq");
						frequency.value = "";
						frequency.properties.put("hint", "Alle x Tage");
					}

					if (field.value.equals("weekly")){
						Field frequency = field.getForm().getField("freq");
						frequency.value = "";
						frequency.properties.put("hint", "Alle x Wochen");
					}

					// "14days" fixes the interval at 2 and locks "freq"; the other options clear
					// "freq" and set only its hint.
					if (field.value.equals("14days")){
						Field frequency = field.getForm().getField("freq");
						frequency.disabled = true;
						frequency.value = "2";
						frequency.properties.put("hint", "Alle x Wochen");

					}

					if (field.value.equals("yearly")){
						Field frequency = field.getForm().getField("freq");
						frequency.value = "";
						frequency.properties.put("hint", "Alle x Jahre");
					}
				}
			}
		}
	}

	/**
	 * Receives each user emission: adds missing child and person fields, re-renders if needed,
	 * then resets "from" and "to" and may pre-check a single child.
	 */
	void attachUser(User user) {
		Log.d(this.TAG, "form fresh according to user changes");

		lastUser = user;

		List<Child> connectedChildren = this.lastUser.connectedChildren();
		// The list is reversed before each checkbox is inserted after "children_caption".
		Collections.reverse(connectedChildren);
		boolean dirty = false;
		boolean hasChildren = false;
		for (Child child : connectedChildren) {
			String fieldName = "ch_" + child.id;
			// Existing checkboxes are kept, so a repeated emission for the same children adds
			// nothing.
			if (this.frm.getField(fieldName) == null) {
				CheckboxField cb = (CheckboxField)Field.create("checkbox", null);
				cb.name = fieldName;
				cb.title = child.name;
				cb.type = "checkbox";
				if (this.frm.getFieldset("create_new_event") != null)
					this.frm.getFieldset("create_new_event").addFieldAfter(cb, "children_caption");
				dirty = true;
			}
			hasChildren = true;
		}

		// Any field named "umgang_person" means an earlier call has already added the person
		// fields, so they are added once only.
		boolean hasPersonFields = this.frm.getField("umgang_person") != null;
		if (!hasPersonFields) {
			Field caption = (CaptionField)Field.create("caption", null);
			caption.type = "caption";
			caption.name = "umgang_person";
			caption.title = "";
			caption.disabled = true;

			RadioboxField partnerRadiobox = (RadioboxField)Field.create("radiobox", null);



			partnerRadiobox.name = "umgang_person";
			partnerRadiobox.type = "radiobox";
			partnerRadiobox.properties.put("option", "partner");
			partnerRadiobox.properties.put("variant", "check");
			partnerRadiobox.disabled = true;
			// With exactly one partner the radiobox shows that partner's name; otherwise a generic
			// translated title.
			partnerRadiobox.title = this.lastUser.partners.size() == 1 ? this.lastUser.partners.get(0).getFullName() : CommonUtils.i18n("umgang_partner");

			if (this.frm.getFieldset("create_new_event") != null) {
				this.frm.getFieldset("create_new_event").addFieldAfter(caption, "partners_placeholder");
				this.frm.getFieldset("create_new_event").addFieldAfter(partnerRadiobox, "partners_placeholder");
			}
			dirty = true;
		}

		if (!hasPersonFields) {
			RadioboxField myselfRadiobox = (RadioboxField)Field.create("radiobox", null);
			myselfRadiobox.name = "umgang_person";
			myselfRadiobox.type = "radiobox";
			myselfRadiobox.title = this.lastUser.getFullName();
			myselfRadiobox.disabled = true;
			myselfRadiobox.properties.put("option", "myself");
			myselfRadiobox.properties.put("variant", "check");

			Field myselfCaption = (CaptionField)Field.create("caption", null);
			myselfCaption.name = "umgang_person";
			myselfCaption.subtitle = CommonUtils.i18n("assign_event_to");
			myselfCaption.type = "caption";
			myselfCaption.disabled = true;

			if (this.frm.getFieldset("create_new_event") != null) {
				this.frm.getFieldset("create_new_event").addFieldAfter(myselfRadiobox, "partners_placeholder");
				this.frm.getFieldset("create_new_event").addFieldAfter(myselfCaption, "partners_placeholder");
			}
			dirty = true;
		}


		if (hasChildren)
			this.frm.getField("children_caption").disabled = false;

		// Only when fields were added is the container emptied and the form rendered again, so no
		// rows are shown twice.
		if (dirty == true) {
			this.fieldsContainer.removeChildren();
			for (YLayout ui : this.frm.render(this))
				this.fieldsContainer.appendChild(ui);
			this.root.applyToChildren();
		}

		Date timeSource = this.preferredDate;
		if (timeSource == null) timeSource = new Date();

		// Example for a timed event: a time source of 14:20 gives "from" 14:20 and "to" 15:20. For
		// all-day events the day runs from midnight to one second before the next midnight.
		if (this.frm.getValue("allday").equals("true")){
			Date starting = DateHelper.clearTime(timeSource);
			this.frm.setValue("from", DateHelper.format(starting, "yyyyMMddHHmmss"));
			// 23:59:59 am selben Tag
			Date ending = DateHelper.addSeconds(DateHelper.addDays(starting, 1), -1);
			this.frm.setValue("to", DateHelper.format(ending, "yyyyMMddHHmmss"));
		}else{
			this.frm.setValue("from", DateHelper.format(timeSource, "yyyyMMddHHmmss"));
			// 1 Std. später
			Calendar cal = Calendar.getInstance();

			cal.setTime(timeSource);
			cal.add(Calendar.HOUR, 1);

			this.frm.setValue("to", DateHelper.format(cal.getTime(), "yyyyMMddHHmmss"));
		}



		// With exactly one connected child, that child's checkbox is checked beforehand.
		if (this.lastUser.connectedChildren().size() == 1) {
			Child theChild = (Child) this.lastUser.connectedChildren().get(0);
			this.frm.setValue("ch_"+theChild.id, "true");
		}
	}

	/**
	 * Runs on the main thread because it shows popups and marks errors; each failure path resets
	 * the button's busy state so it can be clicked again.
	 */
	f2.c validateForm(YButton button) {
		boolean isConnected = UtilsOS.isNetworkAvailable(this);
		if (!isConnected) {
			final PopUp popUp = PopUp.alert(null, CommonUtils.i18n("no_internet_error"));
			this.navigator.showPopUp(popUp);

			button.setBusy(false);
		} else {
			this.frm.validate();


			if (this.frm.isValid() == false) {
				this.frm.layoutRenderer.markErrors();
				button.setBusy(false);
			} else {
				this.frm.layoutRenderer.clearErrors();

				// The parcel carries the button and the form; saveEvent reads the form back by the
				// key "frm".
				HashMap<String, Object> parcelData = new HashMap<String, Object>();
				parcelData.put("btn",button);
				parcelData.put("frm",this.frm);
				return ClickObservable.just(
						new RxParcel("start", RxParcel.Type.WAIT, parcelData));
			}
		}
		return EmptyResult.INSTANCE;
	}

	/**
	 * Builds an Event from the submitted form and the "user" meta, saves it, then saves one link
	 * per checked child; a failed event save returns the parcel marked as ERROR.
	 */
	f2.c saveEvent(RxParcel parcel) {
		Form lastSubmittedFrm = parcel.gettMeta("frm");

		User user = parcel.gettMeta("user");

		AbstractDao dao = Registry.getInstance().resolve(DatabaseService.class)
				.getDefSession().getEventDao();

		AbstractDao eventChildDao = Registry.getInstance().resolve(DatabaseService.class)
				.getDefSession().getEventToChildDao();

		Event event = new Event();
		event.title = lastSubmittedFrm.getValue("title");
		event.start = DateHelper.parse(lastSubmittedFrm.getValue("from"), "yyyyMMddHHmmss");
		event.end = DateHelper.parse(lastSubmittedFrm.getValue("to"), "yyyyMMddHHmmss");
		event.type = "ereignis";
		event.author = user.id;
		event.person = event.author;
		// All-day example: start and end are cut to midnight in the default time zone, the end
		// moves one day on and loses a second, so the event ends at 23:59:59 of its last day.
		if (lastSubmittedFrm.getValue("allday").equals("true")){
			event.allDay = true;
			//Starting date is clean;
			event.start = DateHelper.clearTime(event.start, TimeZone.getDefault());
			//Ending date is going to be in the next day
			event.end = DateHelper.clearTime(event.end, TimeZone.getDefault());
			event.end = DateHelper.addDays(event.end, 1, TimeZone.getDefault());
			event.end = DateHelper.addSeconds(event.end, -1);
		}else{
			event.allDay = false;
		}


		if (lastSubmittedFrm.getValue("repeat").equals("true")){
			event.repeated = true;
			event.frequency = lastSubmittedFrm.getValue("event_repeat");

			// An empty "freq" means an interval of 1; Integer.valueOf throws NumberFormatException
			// for text that is not a number.
			if (lastSubmittedFrm.getValue("freq").isEmpty()){
				event.interval = 1;
			}else {
				event.interval = Integer.valueOf(lastSubmittedFrm.getValue("freq"));
			}

			if (lastSubmittedFrm.getValue("until").isEmpty()){
				event.until = null;
			}else {
				event.until = DateHelper.parse(lastSubmittedFrm.getValue("until"), "yyyyMMddHHmmss");
			}

		}else{
			event.repeated = false;
		}



		// Child ids come from the checked "ch_" field names, in form order.
		ArrayList<Long> children = new ArrayList<Long>();
		for (Field fld : lastSubmittedFrm.getFields()) {
			if (fld.name.matches("^ch_([0-9]+)$")) {
				if (fld.value.equals("true"))
					children.add(Long.parseLong(fld.name.replace("ch_", "")));
			}
		}

		// The event type starts as "ereignis" and the person as the author; only "umgang" with the
		// "partner" option can hand the event to another user.
		String ereignisType = lastSubmittedFrm.getValue("eventtype");

		//eventtype 'umgang'
		if(ereignisType != null && ereignisType.equals("umgang")) {
			event.type = "umgang";

			// The partner is found through the first checked child; with none checked (the
			// event-type group is then hidden) the event stays the author's.
			if (lastSubmittedFrm.getValue("umgang_person").equals("partner") && !children.isEmpty()) {
				long kidId = children.get(0);
				for (UserToChild rel : user.relations) {
					if (rel.childId == kidId && rel.userId != user.id) {
						event.person = rel.userId;
						break;
					}
				}
			}
		}

		event.dirty = true;
		// An event that could not be stored gets no child links; the click ends in onSaved with
		// the error shown.
		try {
			dao.save(event);
		} catch (Exception saveE) {
			Log.e(this.TAG, "Event couldn't be stored on database");
			parcel.type = RxParcel.Type.ERROR;
			parcel.message = saveE.getMessage();
			return ClickObservable.just(parcel);
		}

		// Links are saved one by one; a failed link is logged and skipped while the rest are still
		// saved.
		for (Long childId : children) {
			EventToChild ev2c = new EventToChild();
			ev2c.eventId = event.id;
			ev2c.childId = childId;
			try {
				eventChildDao.save(ev2c);
			} catch (Exception saveE) {
				Log.e(this.TAG, "EventToChild couldn't be stored on database");
			}
		}



		return ClickObservable.just(parcel);
	}

	/**
	 * An ERROR parcel shows a popup and frees the button; on success a timestamped log line is
	 * sent and the screen finishes.
	 */
	void onSaved(RxParcel parcel) {
		if (parcel.type == RxParcel.Type.ERROR) {
			this.navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), parcel.message));
			addButton.setBusy(false);
			return;
		}
		final String logMessage = DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";ae;;";
		Registry.getInstance().resolve(LogService.class).send(new RxParcel(logMessage));

		this.finish();
	}

	/**
	 * Receives errors of the save stream and only logs them.
	 */
	void handleError(Throwable error) {
		Log.e(this.TAG, "error by saving: " + error.getMessage());

		error.printStackTrace();
	}

	void onSaveDisposed() {
		Log.d(this.TAG, "add event button click listener is disposed");
	}

	/**
	 * Restores the form values saved as JSON, marks the screen as restored and re-applies fields
	 * through the renderer.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String formJson = savedInstanceState.getString("frm");
		if (formJson != null && !formJson.isEmpty()) {
			JSON json = JSON.parse(formJson);
			if (json.type != JSON.Type.NULL) {
				frm.setValues((Map) json.rawValue());
				isRestored = true;
				frm.layoutRenderer.applyFields(false, true);
			}
		}
	}

	/**
	 * Form values are stored as a JSON string under "frm" only when there are any;
	 * onRestoreInstanceState reads the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Form form = this.frm;
		if (form != null && form.getValues() != null && !this.frm.getValues().isEmpty()) {
			JSON json = new JSON(this.frm.getValues());
			if (json.type != JSON.Type.NULL) {
				outState.putString("frm", json.toString());
			}
		}
		super.onSaveInstanceState(outState);
	}

	private static void applyRowLayout(YLayout ok) {
		ok.setFlexDirection(YogaFlexDirection.ROW);
		
	}

	private static void applyFieldsContainerLayout(YLayout ok) {
		ok.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
		ok.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));

		ok.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));

		ok.setFlex(1);
	}

	private static void applyInfoButtonLayout(YLayout ok) {
		ok.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
		ok.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));

		ok.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
		ok.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
	}

	private static void applyTitleLayout(YLayout ok) {
		ok.setAlignSelf(YogaAlign.FLEX_END);
		ok.setPosition(YogaEdge.TOP, LayoutUtils.dp(-10));
		ok.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(27));
	}

	private static void applyFlyoutHeaderLayout(YLayout ok) {
		ok.setMinHeight(LayoutUtils.dp(45));
		ok.setFlexGrow(1);
		ok.setFlexShrink(1);
	}

	/**
	 * Only a style change: the button turns green once both an event type and a title are set, but
	 * the save is still decided by validateForm.
	 */
	private void updateAddButtonStyle() {
		String type = frm.getValue("eventtype");
		String title = frm.getValue("title");
		boolean hasTitle = (title != null) && !title.isEmpty();
		if ((type != null) && !type.isEmpty() && hasTitle)
			addButton.applyStyles("button.green");
		else
			addButton.applyStyles("button.gray");
	}
}
