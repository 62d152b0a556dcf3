/*
 * Screen for editing one stored calendar event, opened with an event id and a day passed in its
 * extras. onCreate renders the edit_event form and fills it from the database row, or for a
 * repeated event from the occurrence that overlaps the given day. It routes field changes to
 * onFieldChanged, which keeps dependent fields consistent and enables saving. A save click runs
 * validateForm, checkRepeatConfirmationFor, saveEventForPopUp, a step that attaches the current
 * user, makeChangeMessages, syncEventsAndMessages and finishAndOpenEvent in that order, passing an
 * RxParcel whose meta keys type, event, old and user carry state between the steps. oldStartDate,
 * oldEndDate and currentRepetition are set in onCreate and read during the save, either to shift a
 * whole series or to split off one occurrence.
 */
package de.elbetec.gg.home.slides.event;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import n2.l_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EditEventController extends RootController {

    /**
     * Vertical layout inside the scroller's panel; every view returned by frm.render is appended
     * to it in order.
     */
    private YLayout fieldsContainer;
    /**
     * Primary key of the edited event, read from the "id" extra. saveEventForPopUp reloads the row
     * by this key. finishAndOpenEvent compares the saved event's id with it to tell whether a
     * different row was created.
     */
    public Long eventId = -1L;
    public Event event;
    /**
     * Day the screen was opened for, parsed from the "date" extra. For a repeated event it selects
     * which occurrence is edited. When it is null, the form keeps the series' own start and end.
     */
    public Date date;
    private Form frm;
    /**
     * Baseline start the form was filled with: the stored event start, or the start of the
     * selected occurrence. When the whole series is saved, the difference between the new "from"
     * value and this baseline is added to the series start.
     */
    private Date oldStartDate = new Date();
    /**
     * Baseline end, paired with oldStartDate; the difference between the new "to" value and this
     * baseline is added to the series end.
     */
    private Date oldEndDate = new Date();
    /**
     * Start (index 0) and end (index 1) of the occurrence picked in onCreate. It stays null for a
     * non-repeated event, when no date was given, or when no occurrence overlaps that day. When
     * set, splitting off adds it as an exclusion, and change texts may describe only that
     * occurrence.
     */
    private Date currentRepetition[];
    /**
     * Becomes true one second after the form is filled. onFieldChanged marks the form changed and
     * enables save only once this is set, so field changes reported during that first second leave
     * the button disabled.
     */
    boolean isFormInitialized = false;
    /**
     * Set by the first field change reported after initialization.
     */
    private boolean isFormChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();

        // Bundle.getLong yields 0 when the extra is absent, so the field default of -1 is replaced
        // in every case.
        eventId = bundle.getLong("id");

        // The extra uses the same 14-digit yyyyMMddHHmmss pattern as every date value held in this
        // form.
        date = DateHelper.parse(bundle.getString("date"), "yyyyMMddHHmmss");
        Log.d("eec:", "date: " + date );
        navigator.titleBar.setTitle(CommonUtils.i18n("edit_event"));
        ScrollViewWithPanel scroller = new ScrollViewWithPanel(this);
        navigator.content.appendChild(scroller);
        fieldsContainer = (new YLayout(this));
        scroller.panel.appendChild(fieldsContainer);

        // The form structure comes from the asset forms/edit_event.xml. The renderer's root view
        // is the scroller, so later visibility and layout refreshes act on the views placed there.
        String xmlDefinition = Filesystem.getAssetContent(this, "forms/edit_event.xml");
        frm = new Form(xmlDefinition);
        frm.layoutRenderer = new GGFormRenderer();
        frm.layoutRenderer.setRootView(scroller);
        final GreenButton saveButton = new GreenButton(this, "button.green");
        saveButton.setCaption(CommonUtils.i18n("save"));
        // Save starts disabled and is enabled only by onFieldChanged, on the first edit after
        // initialization.
        saveButton.setDisabled();

        final Handler handler = new Handler(Looper.getMainLooper());
        // The hint toast is posted on the main looper and appears one second after creation,
        // whether or not the event has loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast();
            }
        }, 1000);

        // each changed field first updates its dependent fields, then the form layout is refreshed
        m2.c fieldObserver = new m2.c(field -> applyFieldsLayout((Field) field), k2.b_2.e, k2.b_2.c);
        frm.changedFieldsObservable.i(e2.c.a())
        .l(new l_2(fieldObserver, field -> onFieldChanged(saveButton, (Field) field), k2.b_2.d, k2.b_2.c, k2.b_2.c));
        disposables.add(fieldObserver);

        for (YLayout child: frm.render(this)) {
            this.fieldsContainer.appendChild(child);
        }

        // Looks up the row by primary key. greenDAO's unique() returns null when no row matches,
        // and the else branch below then finishes the screen.
        QueryBuilder builder = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
        builder.where(EventDao.Properties.Id.eq(eventId));


        event = (Event) builder.unique();
        if(event != null) {
            // Form values are strings. Booleans become "true"/"false", which onFieldChanged and
            // saveEventForPopUp compare with equals, and dates use the yyyyMMddHHmmss pattern.
            frm.setValue("title", event.title);
            frm.setValue("allday", event.allDay ? "true" : "false");
            frm.setValue("from", DateHelper.format(event.start, "yyyyMMddHHmmss"));
            frm.setValue("to", DateHelper.format(event.end, "yyyyMMddHHmmss"));

            // Unless an occurrence is matched below, these baselines stay the stored series start
            // and end.
            oldStartDate = event.start;
            oldEndDate = event.end;
            frm.setValue("repeat", event.repeated ? "true" : "false");
            if(event.repeated) {
                // The rule, interval and end fields are enabled before applyFieldsVisibility so
                // that the renderer shows them for a repeated event.
                for(Field f : frm.getFields()) {
                    if(f.name.equals("event_repeat") || f.name.equals("freq") || f.name.equals("until")) {
                        f.disabled = false;
                    }
                }
                frm.layoutRenderer.applyFieldsVisibility();
                if(date != null) {
                    // The opened day spans validStart to validEnd. For example, a date at 14:30
                    // gives 00:00:00 to 23:59:59 of that day in the default time zone. The
                    // occurrence that find returns for isRepetitionInRange becomes the one being
                    // edited.
                    ArrayList<Date[]> repetitions = event.getAllRepetitionsInAMonth(date);
                    Date validStart = DateHelper.clearTime(date, TimeZone.getDefault());
                    Date validEnd = DateHelper.addSeconds(DateHelper.addDays(validStart,1),-1);
                    Date[] selectedRepetition = ListHelper.find(repetitions, repetition -> isRepetitionInRange(validStart, validEnd, repetition));
                    if(selectedRepetition != null) {
                        currentRepetition = selectedRepetition;
                        oldStartDate = selectedRepetition[0];
                        oldEndDate = selectedRepetition[1];
                        // The form then shows the matched occurrence's times instead of the
                        // series' first start and end. These times are also the baseline for the
                        // shift computed at save time.
                        frm.setValue("from", DateHelper.format(oldStartDate, "yyyyMMddHHmmss"));
                        frm.setValue("to", DateHelper.format(oldEndDate, "yyyyMMddHHmmss"));
                    }
                }
                // set repetition
                frm.setValue("event_repeat", event.frequency);

                // set interval
                Integer interval = event.interval;
                // An event without an interval is shown with interval 1, which matches the value
                // saveEventForPopUp stores for an empty interval field.
                if(interval != null) {
                    frm.setValue("freq", String.valueOf(interval));
                } else {
                    frm.setValue("freq", "1");
                }

                //set end
                Date until = event.until;
                // With no end date, the until field receives the literal "unbegrenzt" instead of a
                // yyyyMMddHHmmss value.
                if(until != null) {
                    frm.setValue("until", DateHelper.format(until, "yyyyMMddHHmmss"));
                } else {
                    frm.setValue("until", "unbegrenzt");
                }
            }
            frm.layoutRenderer.applyFields(false, true);

            // Delays the isFormInitialized flag by one second, matching the toast delay, before
            // edits start to count.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFormInitialized = true;
                }
            }, 1000);
        } else {
            // Without a stored row the activity finishes.
            finish();
        }

        YLayout myButtonbar = new YLayout(this);
        scroller.panel.appendChild(myButtonbar);
        // Empty layout with a 45dp minimum height and flex grow and shrink factors of 1, appended
        // between the fields and the button group.
        myButtonbar.configure(instance -> configureButtonBar((YLayout) instance));
        YLayout buttons = new ButtonGroup();
        scroller.panel.appendChild(buttons);


        buttons.appendChild(saveButton);
        // Each save click passes through validateForm, then checkRepeatConfirmationFor, then
        // saveEventForPopUp with the chosen scope. The user from UserService's subject is then
        // stored as meta "user", and makeChangeMessages reads user, event and old from the same
        // parcel.
        f2.b_2 saveResults = saveButton.onClickWithBusyCheck()
        .c(btn -> validateForm((YButton) btn))
        .c(btn -> checkRepeatConfirmationFor((YButton) btn))
        .i(t2.e_2.b)
        .c(clickType -> saveEventForPopUp((PopUp.ClickType) clickType))
        .r(Registry.getInstance().resolve(UserService.class).getSubject(), (data, user) -> {
            ((RxParcel) data).setMeta("user", user);
            return data;
        })
        .c(data -> makeChangeMessages((RxParcel) data));
        // sync with the server before returning to the main thread
        f2.b_2 syncedResults = new m_2(saveResults, data -> syncEventsAndMessages((RxParcel) data), k2.b_2.d).i(e2.c.a());
        // finishAndOpenEvent receives the parcel that reaches the end of the chain; the observer
        // is added to disposables like the field observer.
        m2.c saveObserver = new m2.c(data -> finishAndOpenEvent((RxParcel) data), throwable -> {}, () -> {});
        syncedResults.l(saveObserver);
        disposables.add(saveObserver);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs for every changed field, with branches chosen by field name. Before isFormInitialized
     * is true, only the dependent-field updates happen. After that, each change also enables save.
     */
    public void onFieldChanged(GreenButton saveButton, Field field) {
        if(isFormInitialized) {
            isFormChanged = true;
            saveButton.setEnabled();
        }
        // All-day events pick dates only; otherwise the from and to pickers pick date and time.
        if(field.name.equals("allday")) {
            if(field.value.equals("true")) {
                field.getForm().getField("from").properties.put("mode", "date");
                field.getForm().getField("to").properties.put("mode", "date");
            } else {
                field.getForm().getField("from").properties.put("mode", "dateTime");
                field.getForm().getField("to").properties.put("mode", "dateTime");
            }
        }
        // The "to" picker gets a minimumDate five minutes after the new start. With all day set,
        // "to" is moved only when it lies before the start, and it then becomes start plus five
        // minutes.
        if(field.name.equals("from")) {
            Date start = DateHelper.parse(field.value, "yyyyMMddHHmmss");
            Date newEnd = DateHelper.add(start, Calendar.MINUTE, 5);
            String newEndStr = DateHelper.format(newEnd, "yyyyMMddHHmmss");
            field.getForm().getField("to").properties.put("minimumDate", newEndStr);
            Date end = DateHelper.parse(field.getForm().getValue("to"), "yyyyMMddHHmmss");
            if(field.getForm().getValue("allday").equals("true")) {
                if(start.after(end)) {
                    newEndStr = DateHelper.format(newEnd, "yyyyMMddHHmmss");
                    field.getForm().setValue("to", newEndStr);
                }
            } else {
                // A timed event is kept at least one hour long. Start 10:00 with end 10:30: 10:00
                // is after 09:30, so "to" becomes 11:00. With end 11:30, 10:00 is not after 10:30
                // and "to" is left unchanged.
                if(start.after(DateHelper.addSeconds(end,-3600))) {
                    newEndStr = DateHelper.format(DateHelper.addSeconds(start, 3600), "yyyyMMddHHmmss");
                    field.getForm().setValue("to", newEndStr);
                }
            }
        }

        // Switching repeat off clears the chosen rule and disables the rule, interval and end
        // fields. Switching it on enables only the rule choice; interval and end stay disabled
        // until a rule is picked below.
        if(field.name.equals("repeat")) {
            if(field.value.equals("true")) {
                for (Field f : field.getForm().getFields()) {
                    if(f.name.equals("event_repeat")) {
                        f.disabled = false;
                    }
                }
            } else {
                for (Field f : field.getForm().getFields()) {
                    if(f.name.equals("event_repeat")) {
                        field.getForm().setValue(f.name, "");
                        f.disabled = true;
                    }
                    if(f.name.equals("freq") || f.name.equals("until")) {
                        f.disabled = true;
                    }
                }
            }
        }
        // Acts only while repeat is "true". An empty rule keeps interval and end disabled. A
        // chosen rule enables them, disables every event_repeat field whose option property is set
        // and differs from the value, and sets the interval hint for that rule.
        if(field.name.equals("event_repeat")) {
            if(field.getForm().getValue("repeat").equals("true")) {
                if(field.value.equals("")) {
                    for (Field f : field.getForm().getFields()) {
                        if(f.name.equals("event_repeat")) {
                            f.disabled = false;
                        }
                        if(f.name.equals("freq") || f.name.equals("until")) {
                            f.disabled = true;
                        }
                    }
                } else {
                    for (Field f : field.getForm().getFields()) {
                        if(f.name.equals("freq") || f.name.equals("until")) {
                            f.disabled = false;
                        }
                        if(f.name.equals("event_repeat") && f.properties.get("option") != null && !f.properties.get("option").equals(field.value)) {
                            f.disabled = true;
                        }
                        if (field.value.equals("daily")) {
                            field.getForm().getField("freq").properties.put("hint", "Alle x Tage");
                        }
                        if (field.value.equals("weekly")) {
                            field.getForm().getField("freq").properties.put("hint", "Alle x Wochen");
                        }
                        // For 14days the interval is fixed. Each loop pass runs this after the
                        // enable step above, so freq ends disabled with value "2" wherever it sits
                        // in the field list.
                        if (field.value.equals("14days")) {
                            Field ff = field.getForm().getField("freq");
                            ff.disabled = true;
                            ff.value = "2";
                            ff.properties.put("hint", "Alle x Wochen");
                        }
                        if (field.value.equals("yearly")) {
                            field.getForm().getField("freq").properties.put("hint", "Alle x Jahre");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sizing for the empty layout above the button group: a 45dp minimum height, and grow and
     * shrink factors of 1.
     */
    private static void configureButtonBar(YLayout instance) {
        instance.setMinHeight(LayoutUtils.dp(45));
        instance.setFlexGrow(1.0F);
        instance.setFlexShrink(1.0F);
    }

    /**
     * Returns the scope of the edit. checked means the whole series, ok means only this
     * occurrence; in the confirm popup the checkbox picks the whole series. With no popup,
     * checked is emitted when the repeat flag changed and ok when it didn't.
     */
    f2.c checkRepeatConfirmationFor(final YButton btn) {
        // The popup appears only when both the stored event and the form are repeated. Converting
        // between repeated and one-off events skips it. For example, a one-off event switched to
        // repeated emits checked, and saveEventForPopUp then rewrites the row as a series. A
        // repeated event switched off also emits checked, but the form's repeat value sends the
        // save down the non-repeated branch.
        if(frm.getValue("repeat").equals("true") && event.repeated) {
            PopUp popUp = new PopUp(PopUp.Type.confirm, "", CommonUtils.i18n("confirm_repeat_edit"), true, CommonUtils.i18n("confirm_repeat_edit_label"));
            popUp.confirmLabel = CommonUtils.i18n("save");
            navigator.showPopUp(popUp);
            // only confirming choices continue the save
            return new p_2(popUp.subject, choice -> choice == PopUp.ClickType.ok || choice == PopUp.ClickType.checked, 0);
        } else {
            if(frm.getValue("repeat").equals("true") != event.repeated) {
                return f2.b_2.g(PopUp.ClickType.checked);
            } else {
                return f2.b_2.g(PopUp.ClickType.ok);
            }
        }
    }

    /**
     * Closes any popup, then sends a log line to LogService built from the current time, the
     * marker ee and the server id of the event loaded in onCreate. If the saved row is the edited
     * one, the screen just finishes. A different id appears only after an occurrence was split
     * off; in that case the new event's EventController is started after finish.
     */
    void finishAndOpenEvent(final RxParcel data) {
        Log.d("eec:", "whats next?");
        navigator.closePopUp();
        String text = DateHelper.format(DateHelper.now(), "yyyyMMddHHmmss", TimeZone.getDefault()) + ";ee;" + event.serverId + ";";
        Registry.getInstance().resolve(LogService.class).send(new RxParcel(text));
        Event saved = (Event)data.getMeta("event");
        if(saved.id.equals(eventId)) {
            finish();
        } else {
            Intent intent = new Intent(EditEventController.this, EventController.class);
            intent.putExtra("id", saved.id);
            finish();
            startActivity(intent);
        }
    }

    /**
     * After a save, sends "updated_events" through AppService, then asks BackendService to sync
     * events and then messages, in that order.
     */
    private static void syncEventsAndMessages(final RxParcel data) {
        Log.d("eec:", "server sync");
        Registry.getInstance().resolve(AppService.class).send(new RxParcel("updated_events"));
        Registry.getInstance().resolve(BackendService.class).syncEvents();
        Registry.getInstance().resolve(BackendService.class).syncMessages();
    }

    /**
     * Stores one Message of type 1 per change text, addressed to the event partner. Returns n_2.h,
     * which ends the chain before syncing and closing, when data is missing.
     */
    f2.c makeChangeMessages(RxParcel data) {
        Log.d("eec:", "make change messages");
        User user = data.gettMeta("user");
        Event event = data.gettMeta("event");
        Event oldEvent = data.gettMeta("old");
        // user comes from the UserService step, while event and old come from saveEventForPopUp.
        // Change texts are built only when all three are present.
        if(user != null && event != null && oldEvent != null) {
            Log.d("eec:", "try to get strings ");
            ArrayList<String> res = changeMessage(oldEvent, event, user.getFullName());
            Log.d("eec:", "got strings " + res.size());

            // When the old event's exclusions contain the edited occurrence, that occurrence was
            // split off. The messages then point to the series row (oldEvent), and the partner is
            // looked up on that row.
            if (currentRepetition != null) {
                if(oldEvent.exclusions.contains(currentRepetition)) {
                    Log.d("eec:", "current repetition was changed");
                    User partner = oldEvent.getPartner(user);
                    if(partner != null && res.size() > 0) {
                        AbstractDao messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
                        for(String msgText: res) {
                            Message msg = new Message();
                            msg.type = 1;
                            msg.text = msgText;
                            msg.author = user.id;
                            msg.partner = partner.id;
                            msg.eventId = oldEvent.id;
                            try {
                                Log.i("eec:", "saveing message");
                                messageDao.save(msg);
                            } catch(Exception e) {
                                Log.e("eec:", "something went wrong during message save: " + e.getLocalizedMessage());
                            }
                        }
                    }
                    // Without a partner or change texts the save still continues to sync and finish.
                    return f2.b_2.g(data);
                }
            }
            Log.d("eec:", "get my partner");

            // For a series edit or a one-off event, the partner is looked up on the saved event,
            // and messages point to its id. Without a partner or with no texts, nothing is stored
            // and the parcel still continues.
            User partner = event.getPartner(user);
            if(partner != null && res.size() > 0) {
                Log.d("eec:", "make messages and save them");
                AbstractDao messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
                for(String msgText: res) {
                    Message msg = new Message();
                    msg.type = 1;
                    msg.text = msgText;
                    msg.author = user.id;
                    msg.partner = partner.id;
                    msg.eventId = event.id;
                    try {
                        messageDao.save(msg);
                    } catch(Exception e) {
                        Log.e("eec:", "something went wrong during message save: " + e.getLocalizedMessage());
                    }
                }
            }
            return f2.b_2.g(data);
        }
        return n_2.h;

    }

    /**
     * True when the occurrence's start or end passes isDateBetween (called with true) for the
     * range, or when the occurrence covers the whole range. Since && binds tighter than ||, the
     * third case needs start on or before the range start and end on or after the range end. For
     * example, an occurrence from 20:00 the day before to 08:00 the day after covers 00:00:00 to
     * 23:59:59 and matches through that case.
     */
    public static boolean isRepetitionInRange(Date start, Date end, Date[] date) {
        return DateHelper.isDateBetween(date[0], start, end, true)
                || DateHelper.isDateBetween(date[1], start, end, true)
                || (date[0].before(start) || date[0].equals(start)) && (date[1].after(end) || date[1].equals(end));
    }

    /**
     * Builds change texts through i18n keys, formatting dates with the German locale in the
     * default time zone. A split-off occurrence yields exactly one text and returns early.
     * Otherwise up to three texts are added, one each for title, time and repetition, so an
     * unchanged event gives an empty list.
     */
    private ArrayList<String> changeMessage(Event oldEvent, Event event, String name) {
        ArrayList<String> result = new ArrayList<>();
        Log.d("eec:","try to get strings ");

        if (currentRepetition != null) {
            if(oldEvent.exclusions.contains(currentRepetition)) {
                Log.d("eec:", "this repetition was changed");
                result.add(CommonUtils.i18n("message_one_repetition_changed", new String[] {
                                name,
                                DateHelper.format(currentRepetition[0], "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault()),
                                DateHelper.format(currentRepetition[1], "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault())
                        }
                ));
                return result;
            }
        }
        Log.d("eec:","current rep is no exclusion");

        // A different title adds one text carrying the name and the new title.
        if(oldEvent.title.equals(event.title) == false) {
            Log.d("eec:","title is different");
            result.add(CommonUtils.i18n("message_title_change", new String[]{
                    name,
                    event.title
                }
            ));
        }
        Log.d("eec:","fast forward ");

        // A change of start, end or all-day flag adds one text with the old and new ranges.
        // All-day ranges leave out the hours and append the literal "ganztägig" to each date.
        if(oldEvent.start.equals(event.start) == false
                || oldEvent.end.equals(event.end) == false
                || oldEvent.allDay != event.allDay) {
            Log.d("eec:","time changed ");
            if(event.allDay) {
                result.add(
                    CommonUtils.i18n("message_time_change", new String[] {
                            name,
                            DateHelper.format(oldEvent.start, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault()) +
                                    " ganztägig " + CommonUtils.i18n("event_to", new String[] { DateHelper.format(oldEvent.end, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())}) +
                                    " ganztägig",
                            DateHelper.format(event.start, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault()) +
                            " ganztägig " + CommonUtils.i18n("event_to", new String[] { DateHelper.format(event.end, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())}) +
                            " ganztägig"
                        }
                    )
                );
            } else {
                result.add(
                        CommonUtils.i18n("message_time_change", new String[]{
                                name,
                                DateHelper.format(oldEvent.start, "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault()) +
                                        " " + CommonUtils.i18n("event_to", new String[]{DateHelper.format(oldEvent.end, "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault())}),
                                DateHelper.format(event.start, "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault()) +
                                        " " + CommonUtils.i18n("event_to", new String[]{DateHelper.format(event.end, "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault())}),
                        }
                        )
                );
            }
        }
        Log.d("eec:","fast forward ");

        // Repetition switched on: the text describes the new rule. A null frequency, or one other
        // than daily, weekly, 14days or yearly, adds nothing.
        if(oldEvent.repeated != event.repeated && event.repeated) {
            Log.d("eec:", "repetition added ");
            String freq = event.frequency;
            if (freq != null) {
                switch (freq) {
                    case "daily": {
                        // Interval 1 gives an empty prefix; interval 3 gives "3ten" as the
                        // argument of repeat_daily.
                        String i = ((event.interval + "ten").equals("1ten")) ? "" : event.interval + "ten";
                        String t = CommonUtils.i18n("repeat_daily", new String[]{i});
                        result.add(
                                CommonUtils.i18n("message_repeated_change", new String[]{
                                        name,
                                        event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault()) ) : t
                                }
                                )
                        );
                        break;
                    }
                    case "weekly":
                    case "14days": {
                        String i = ((event.interval + "te").equals("1te")) ? "" : event.interval + "te";
                        String weekday = DateHelper.format(event.start, "EEEE", Locale.GERMAN, TimeZone.getDefault());
                        // Lists the weekday of every day the event touches. For example,
                        // daysBetween returning 2 gives the start weekday followed by the names of
                        // the next two days, joined with ", ".
                        long days = DateHelper.daysBetween(event.start, event.end);
                        if (days != 0) {
                            for (int k = 1; k <= days; k++) {
                                weekday = weekday + ", " + DateHelper.format(DateHelper.addDays(event.start, k), "EEEE", Locale.GERMAN, TimeZone.getDefault());
                            }
                        }
                        String t = CommonUtils.i18n("repeat_weekly", new String[]{i, weekday});
                        result.add(
                                CommonUtils.i18n("message_repeated_change", new String[]{
                                        name,
                                        event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())) : t
                                }
                                )
                        );
                        break;
                    }
                    case "yearly": {
                        String i = ((event.interval + "te").equals("1te")) ? "" : event.interval + "te";
                        String t = CommonUtils.i18n("repeat_yearly", new String[]{i});
                        result.add(
                                CommonUtils.i18n("message_repeated_change", new String[]{
                                        name,
                                        event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())) : t
                                }
                                )
                        );
                        break;
                    }
                }
            }
        } else if(oldEvent.repeated != event.repeated && event.repeated == false){
            Log.d("eec:", "repetition deleted");
            result.add(
                    CommonUtils.i18n("message_no_repeat_change", new String[] {
                            name
                        }
                    )
            );
        } else if(event.repeated) {

            // For a series that stays repeated, a text is added only when the rule, interval or
            // end date differs. Objects.equals treats two missing end dates as equal.
            if(oldEvent.frequency.equals(event.frequency) == false
                    || oldEvent.interval != event.interval
                    || !Objects.equals(oldEvent.until, event.until)) {
                Log.d("eec:", "repetition changed");
                String freq = event.frequency;
                if (freq != null) {
                    switch (freq) {
                        case "daily": {
                            String i = ((event.interval + "ten").equals("1ten")) ? "" : event.interval + "ten";
                            String t = CommonUtils.i18n("repeat_daily", new String[]{i});
                            result.add(
                                    CommonUtils.i18n("message_repetitionrule_change", new String[]{
                                            name,
                                            event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())) : t
                                    }
                                    )
                            );
                            break;
                        }
                        case "weekly":
                        case "14days": {
                            String i = ((event.interval + "te").equals("1te")) ? "" : event.interval + "te";
                            String weekday = DateHelper.format(event.start, "EEEE", Locale.GERMAN, TimeZone.getDefault());
                            long days = DateHelper.daysBetween(event.start, event.end);
                            if (days != 0) {
                                for (int k = 1; k <= days; k++) {
                                    weekday = weekday + ", " + DateHelper.format(DateHelper.addDays(event.start, k), "EEEE", Locale.GERMAN, TimeZone.getDefault());
                                }
                            }
                            String t = CommonUtils.i18n("repeat_weekly", new String[]{i, weekday});
                            result.add(
                                    CommonUtils.i18n("message_repetitionrule_change", new String[]{
                                            name,
                                            event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EEEE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())) : t
                                    }
                                    )
                            );
                            break;
                        }
                        case "yearly": {
                            String i = ((event.interval + "te").equals("1te")) ? "" : event.interval + "te";
                            String t = CommonUtils.i18n("repeat_yearly", new String[]{i});
                            result.add(
                                    CommonUtils.i18n("message_repetitionrule_change", new String[]{
                                            name,
                                            event.until != null ? (t + ", " + CommonUtils.i18n("repetition_ends") + DateHelper.format(event.until, "EEEE, d.M.yy", Locale.GERMAN, TimeZone.getDefault())) : t
                                    }
                                    )
                            );

                            break;
                        }
                    }
                }
            }
        }
        Log.d("eec:","return result");
        return result;
    }

    /**
     * Scope checked means the series is edited. Scope ok on a repeated event means this occurrence
     * is split off into its own non-repeated event. "old" holds a snapshot taken before any
     * change, for the change messages.
     */
    f2.c saveEventForPopUp(final PopUp.ClickType type) {
        // This parcel carries the result through the remaining steps; the chosen scope is stored
        // under meta "type".
        RxParcel data = new RxParcel("ok", RxParcel.Type.WAIT).setMeta("type", type);
        AbstractDao eventDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao();
        QueryBuilder builder = eventDao.queryBuilder();
        builder.where(EventDao.Properties.Id.eq(eventId));

        // The row is queried again by eventId; the event instance kept from onCreate is not
        // modified here. If no row matches, the save produces no parcel.
        Event e = (Event) builder.unique();
        if(e == null) {
            return n_2.h;
        }
        // Relations are loaded before the snapshot is taken and before childIds is read in the
        // split branch.
        e.loadRelations();
        data.setMeta("event", e);

        // Only the listed fields are copied, so id, author and person stay unset on the snapshot.
        // exclusions refers to the same object as e's.
        Event old = new Event();
        old.title = e.title;
        old.type = e.type;
        old.allDay = e.allDay;
        old.start = e.start;
        old.end = e.end;
        old.repeated = e.repeated;
        old.interval = e.interval;
        old.frequency = e.frequency;
        old.until = e.until;
        old.exclude = e.exclude;
        old.exclusions = e.exclusions;
        data.setMeta("old", old);

        if(frm.getValue("repeat").equals("true")) {
            Log.d("eec:", "event is repeated");
            if(type == PopUp.ClickType.checked) {
                Log.d("eec:", "popup was checked");
                e.title = frm.getValue("title");
                e.allDay = frm.getValue("allday").equals("true");

                // Shifts the series by how far the edited occurrence moved. For example,
                // occurrence 09:00 to 10:00 changed to 10:00 to 11:30 gives diffStart 3,600,000 ms
                // and diffEnd 5,400,000 ms, which are added to the series' own start and end.
                long diffStart = DateHelper.parse(frm.getValue("from"), "yyyyMMddHHmmss").getTime() - oldStartDate.getTime();
                long diffEnd = DateHelper.parse(frm.getValue("to"), "yyyyMMddHHmmss").getTime() - oldEndDate.getTime();
                e.start = new Date(e.start.getTime() + diffStart);
                e.end = new Date(e.end.getTime() + diffEnd);

                Log.d("eec:", "event id: " + eventId + " title: " + e.title + " new start: " + e.start + " new end: " + e.end);


                // All-day normalization: the start becomes midnight and the end becomes 23:59:59
                // of its day. For example, an end at 15:20 is cleared to 00:00:00, moved one day
                // ahead, then back one second.
                if(e.allDay) {
                    e.start = DateHelper.clearTime(e.start, TimeZone.getDefault());
                    e.end = DateHelper.clearTime(e.end, TimeZone.getDefault());
                    e.end = DateHelper.addDays(e.end, 1, TimeZone.getDefault());
                    e.end = DateHelper.addSeconds(e.end, -1);
                }
                // Always true here, because the enclosing branch checked the same form value.
                boolean repeated = frm.getValue("repeat").equals("true");
                e.repeated = repeated;
                if(repeated) {
                    e.frequency = frm.getValue("event_repeat");
                    // An absent or empty interval is stored as 1.
                    if(frm.getValue("freq") != null && !frm.getValue("freq").isEmpty()) {
                        e.interval = Integer.parseInt(frm.getValue("freq"));
                    } else {
                        e.interval = 1;
                    }

                    Log.d("eec:", "interval: " + e.interval);

                    String untilStr = frm.getValue("until");
                    // The end date is replaced only when the form holds a value.
                    if(untilStr != null) {
                        e.until = DateHelper.parse(untilStr, "yyyyMMddHHmmss");
                    }
                }
                e.dirty = true;
                // A failed update is only logged; the parcel still continues with e.
                try {
                    eventDao.update(e);
                } catch(Exception ex) {
                    Log.e("eec:", "update event failed " + ex.getLocalizedMessage());
                }
                data.setMeta("event", e);

                return f2.b_2.g(data);
            } else {
                Log.d("eec:", "popup was not checked ");
                // Scope ok on a repeated event: the selected occurrence becomes its own one-off
                // event, and the series stays unchanged apart from an exclusion.
                AbstractDao eventToChildDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventToChildDao();
                if(currentRepetition != null) {
                    // An exclusion is added only when onCreate matched an occurrence.
                    e.setNewExclusion(currentRepetition);
                }

                // The new event takes title and times from the form and type, author and person
                // from the series. It is never repeated.
                Event newEvent = new Event();
                newEvent.title = frm.getValue("title");
                newEvent.allDay = frm.getValue("allday").equals("true");
                newEvent.start = DateHelper.parse(frm.getValue("from"), "yyyyMMddHHmmss");
                newEvent.end = DateHelper.parse(frm.getValue("to"), "yyyyMMddHHmmss");
                newEvent.type = e.type;
                newEvent.author = e.author;
                newEvent.person = e.person;
                if(newEvent.allDay) {
                    newEvent.start = DateHelper.clearTime(newEvent.start, TimeZone.getDefault());
                    newEvent.end = DateHelper.clearTime(newEvent.end, TimeZone.getDefault());
                    newEvent.end = DateHelper.addDays(newEvent.end, 1, TimeZone.getDefault());
                    newEvent.end = DateHelper.addSeconds(newEvent.end, -1);
                }
                newEvent.repeated = false;
                newEvent.dirty = true;
                e.dirty = true;
                e.loadRelations();

                // The series row with its new exclusion is updated first; unlike the saves below,
                // this call is not wrapped in try.
                eventDao.update(e);

                try {
                    // greenDAO's save inserts an entity that has no key yet, which gives newEvent
                    // the id used by the child links below.
                    eventDao.save(newEvent);
                } catch(Exception ex) {
                    Log.e("eec:", "Event couldn't be stored on database");
                }

                // Each child linked to the series gets an EventToChild row for the new event; a
                // failed row is logged and the loop continues.
                for(Long childId : e.childIds) {
                    EventToChild etc = new EventToChild();
                    etc.eventId = newEvent.id;
                    etc.childId = childId;
                    try {
                        eventToChildDao.save(etc);
                    } catch(Exception ex) {
                        Log.e("eec:", "EventToChild couldn't be stored on database");
                    }
                }

                // old is replaced by the series row, whose exclusions now include
                // currentRepetition. makeChangeMessages and changeMessage check exactly that
                // condition to write the single-occurrence text.
                data.setMeta("event", newEvent);
                data.setMeta("old", e);
            }
        } else {
            // A one-off result overwrites the row from the form and ignores the scope, which also
            // covers a series whose repeat was switched off.
            Log.d("eec:", "event is not repeated");
            e.title = frm.getValue("title");
            e.allDay = frm.getValue("allday").equals("true");
            e.start = DateHelper.parse(frm.getValue("from"), "yyyyMMddHHmmss");
            e.end = DateHelper.parse(frm.getValue("to"), "yyyyMMddHHmmss");
            if(e.allDay) {
                e.start = DateHelper.clearTime(e.start, TimeZone.getDefault());
                e.end = DateHelper.clearTime(e.end, TimeZone.getDefault());
                e.end = DateHelper.addDays(e.end, 1, TimeZone.getDefault());
                e.end = DateHelper.addSeconds(e.end, -1);
            }
            e.repeated = false;
            e.dirty = true;
            eventDao.update(e);
            data.setMeta("event", e);

        }

        return f2.b_2.g(data);
    }



    /**
     * Checks connectivity first, then validates the form. The button's busy state is cleared on
     * each path, including success. A failed check shows an alert or marks the errors and stops
     * the save.
     */
    f2.c validateForm(final YButton btn) {
        if(UtilsOS.isNetworkAvailable(this) == false) {
            navigator.showPopUp(PopUp.alert(null, CommonUtils.i18n("no_internet_error")));
            btn.setBusy(false);
            return n_2.h;
        }
        frm.validate();

        if(frm.isValid() == false) {
            frm.layoutRenderer.markErrors();
            btn.setBusy(false);
            return n_2.h;
        }
        frm.layoutRenderer.clearErrors();
        btn.setBusy(false);
        return f2.b_2.g(btn);
    }

    void showToast() {
        Toast toast = Toast.makeText(this, CommonUtils.i18n("toast_edit_appointment"), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Re-applies every field to the renderer with the same arguments used in onCreate, then calls
     * root.applyToChildren, so the enabled, disabled and hint changes made in onFieldChanged take
     * effect in the views.
     */
    void applyFieldsLayout(Field field) {
        field.getForm().layoutRenderer.applyFields(false, true);
        root.applyToChildren();
    }

}
