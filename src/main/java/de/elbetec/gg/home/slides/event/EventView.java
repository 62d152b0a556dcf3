/*
 * Shows one calendar event as a card at the top of a list, followed by that event's chat messages
 * with the partner, plus a bottom form for sending text and file messages. The top bar wires edit,
 * delete, share and PDF-export actions, and the card's status buttons can change the event's
 * status. The constructor builds the layout and subscribes several reactive chains, each observer
 * being added to disposables. Card and chat are rebuilt in buildEventCard and handed to updateList
 * whenever a value is pushed into trigger or an "updated_messages" broadcast arrives. State shared
 * between the chains is cardPath (filled by buildEventCard, read by share, export, status and
 * summary), isChatEnabled and isDeleted (set by applyEventData, read by the send and attach
 * checks), and eventStatus (set by showStatusConfirm, read by updateEventStatus).
 */
package de.elbetec.gg.home.slides.event;

import static com.facebook.yoga.YogaEdge.BOTTOM;
import static com.facebook.yoga.YogaEdge.HORIZONTAL;
import static com.facebook.yoga.YogaEdge.TOP;
import static com.facebook.yoga.YogaEdge.VERTICAL;
import static com.facebook.yoga.YogaJustify.CENTER;
import static com.facebook.yoga.YogaPositionType.ABSOLUTE;
import static de.elbetec.libs.common.CommonUtils.i18n;
import static de.elbetec.libs.common.CommonUtils.toIcon;
import static de.elbetec.libs.layout.LayoutUtils.dp;
import static de.elbetec.libs.utils.DateHelper.addDays;
import static de.elbetec.libs.utils.DateHelper.addSeconds;
import static de.elbetec.libs.utils.DateHelper.clearTime;
import static de.elbetec.libs.utils.DateHelper.isDateBetween;
import static de.elbetec.libs.utils.ListHelper.find;
import static de.elbetec.libs.utils.ListHelper.findAll;
import static de.elbetec.libs.utils.ListHelper.map;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.ImageZoomController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.calendar.InfoPath;
import de.elbetec.gg.home.slides.chat.ChatDelegate;
import de.elbetec.gg.home.slides.chat.ChatPath;
import de.elbetec.gg.home.slides.chat.GetFileActionsView;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.PartnerPermission;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.buttonBars.TopButtonBar;
import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.list.ListAdapter;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import n2.l_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventView extends NavigatorContentView {
  protected static final String TAG = "ev:";
  /**
   * Values pushed into this with k are 0 at the end of the constructor, 22 after a text send, 33
   * after a file message or a status save, and 44 when "updated_events" is broadcast. It is one
   * input of the rebuild chain, where createGoParcel only logs the number.
   */
  private final u2.d_2 trigger = new u2.d_2();
  /**
   * Local database id used by every Event query in this view. Status updates are the exception and
   * look the event up by serverId instead.
   */
  public Long eventId = -1L;
  /**
   * Day the view was opened for. For repeated events it selects which repetition the card shows
   * and which repetition a single-day delete excludes. When it is null, both of those steps are
   * skipped.
   */
  public Date date;
  /**
   * Recomputed by applyEventData from the partner permissions. Until that has run it stays true,
   * so sending and attaching are allowed.
   */
  private boolean isChatEnabled = true;
  /**
   * Starts from the constructor argument and is overwritten with event.deleted in applyEventData.
   * It blocks sending, and confirmDelete also lets a non-author delete while it is true.
   */
  private boolean isDeleted = false;
  /**
   * A single card object that is mutated on every rebuild and always added as the first list item.
   * Share, export, status changes and the summary all read its fields.
   */
  private EventCardPath cardPath;

  /**
   * Status byte chosen on the card. While it is null, updateEventStatus returns n_2.h and writes
   * nothing.
   */
  private Byte eventStatus;

  // event chat property
  private final ChatDelegate chatDelegate = new ChatDelegate();

  private TopButtonBar t_bar;
  /**
   * Row holding the photo button, the growing text field and the send button. It is not attached
   * for events deleted at construction, and buildEventCard hides it when no partner is found.
   */
  private YLayout form;
  private EditText textField;
  // event chat property
  private final ListAdapter adapter = new ListAdapter();
  private final ListView listView;

  /**
   * Gets the one-line text from generateEventSummary in onAttachToNavigator.
   */
  private YTextView eventSummaryTv;
  private YLayout listWrapper;
  /**
   * Overlay that listenToScroll shows once the card has scrolled out of view. Tapping it scrolls
   * back to the top.
   */
  private YLayout eventSummaryLo;

  /**
   * Children are appended in the order top bar, list wrapper, form, so they stack from top to
   * bottom. isDeletedEvent decides whether the form is attached and whether status buttons are
   * wired. Edit, share, delete and export listeners are wired either way.
   */
  public EventView(final Context context, final Long eventId, final Date date, final boolean isDeletedEvent) {
    super(context);
    this.type = Navigator.ContentViewType.calendar;
    this.eventId = eventId;
    this.date = date;
    this.isDeleted = isDeletedEvent;

    this.cardPath = new EventCardPath(context);

    Log.d("ev:", "EventView view init: with event id: " + eventId);

    this.setFlex(1f);
    this.t_bar = new TopButtonBar(context);
    this.t_bar.setIcon(1, "icon_edit", "");
    this.t_bar.setIcon(2, "icon_delete", "");
    this.t_bar.setIcon(3, "icon_share", "");
    this.t_bar.setIcon(4, "icon_save", "");

    this.t_bar.view.setElevation(LayoutUtils.dp(2));

    appendChild(t_bar);

    this.listView = new ListView(context);
    // No divider line, and an empty StateListDrawable as selector, so tapped rows draw no
    // highlight.
    listView.setDividerHeight(0);
    listView.setDivider(null);
    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setSelector(new StateListDrawable());

    // In normal transcript mode the list scrolls to new last items only when the bottom is already
    // visible, so reading older messages is not interrupted.
    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

    listView.setAdapter(adapter);

    this.listWrapper = new YLayout(listView);
    listWrapper.setFlex(1f);
    appendChild(listWrapper);

    listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(context, parent, view, position, id));
    // Only rows of type "ChatMyCell" (the user's own messages) can reach the delete confirmation.
    // An own row with an empty imageUrl and non-empty text gets the same refusal alert as partner
    // rows. Returning true consumes the long press in every case.
    listView.setOnItemLongClickListener((adapter, view, position, id) -> {
      ListPath path = this.adapter.getListPath(position);

      if (path instanceof ChatPath && path.type.equals("ChatMyCell")) {
        ChatPath myChatPath = (ChatPath) path;

        if (myChatPath.imageUrl.isEmpty() && !myChatPath.text.isEmpty()) {
          showAlert("cannot_delete_partner_message", "");
          return true;
        }

        PopUp confirmChatDelete = PopUp.confirm("", i18n("confirm_delete_file"));

        // Runs deleteChatMessage with the emitted click type once the confirmation's okClick
        // stream delivers.
        m2.c deleteObserver = new m2.c(clickType -> deleteChatMessage(myChatPath, (PopUp.ClickType) clickType),
            k2.b_2.e, k2.b_2.c);
        confirmChatDelete
            .okClick()
            .l(deleteObserver);
        disposables.add(deleteObserver);

        navigator.showPopUp(confirmChatDelete);
      } else {
        showAlert("cannot_delete_partner_message", "");
      }

      return true;
    });

    // event summary
    this.eventSummaryLo = new YLayout(context);
    // Positions the summary as an absolute overlay dp(50) from the top at full width, so it floats
    // over the list instead of taking space in the flex column.
    eventSummaryLo.configure(self -> styleOverlay((YLayout) self));
    eventSummaryLo.view.setOnClickListener(this::scrollToTop);
    eventSummaryLo.view.setBackgroundColor(Color.parseColor("#FFFF99"));
    eventSummaryLo.view.setElevation(dp(2));

    this.eventSummaryTv = new YTextView(context);
    this.eventSummaryTv.applyStyles("label");
    this.eventSummaryLo.appendChild(this.eventSummaryTv);

    // Must run after eventSummaryLo exists, because the scroll callback shows and hides it.
    this.listenToScroll();

    this.form = new YLayout(context);
    this.form.applyStyles("gray_panel");
    this.form.configure(self -> styleRowLayout((YLayout) self));
    if (!isDeletedEvent) {
      appendChild(this.form);
    }

    // Appended before the text wrapper and the send button, so in the row layout it sits at the
    // left.
    IconButton photoButton = new IconButton(context);
    photoButton.setCaption(toIcon("icon_photo"));
    photoButton.setMargin(TOP, dp(4));
    form.appendChild(photoButton);

    // refresh when events were updated
    f2.b_2 eventsUpdated = new p_2(Registry.getInstance().resolve(AppService.class).subject,
        data -> isEventsUpdated((RxParcel) data), 0)
        .i(e2.c.a());
    m2.c eventsUpdatedObserver = new m2.c(data -> triggerRefreshOnUpdate((RxParcel) data), k2.b_2.e, k2.b_2.c);
    eventsUpdated.l(eventsUpdatedObserver);
    disposables.add(eventsUpdatedObserver);

    // Wires the gallery pipeline, the file-action flyout and the photo button click.
    listenToAttachmentActions(context, photoButton);

    // YLayout to wrap edittext (border, ...)
    final YLayout textWrapper = new YLayout(context);
    form.appendChild(textWrapper);
    textWrapper.setFlex(1f);
    textWrapper.setMargin(HORIZONTAL, dp(7));
    textWrapper.setMinHeight(dp(38));
    textWrapper.applyStyles("text-field.frame");
    textWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
    textWrapper.setAlignItems(YogaAlign.STRETCH);

    this.textField = new EditText(this.getContext());
    // fixed id, also used as its own focus target
    textField.setId(100500);
    textField.setNextFocusUpId(100500);
    textField.setNextFocusLeftId(100500);

    textField.setInputType(131073);
    textField.setFocusable(true);
    textField.setPadding(20,10,20,10);
    textField.setHint(i18n("type_notice_here"));

    final YLayout textFieldYLayout = new YLayout(textField);
    textFieldYLayout.applyStyles("text-field.noborder");
    textField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Height is the line height times the line count clamped to 1..4, plus one extra line.
        // With a line height of 50 px, 2 lines give 150, 7 lines give 250 and an empty field gives
        // 100. This also runs when clearTextField sets empty text, which shrinks the wrapper back.
        final int lines = textField.getLineCount();
        final int fontHeight = textField.getLineHeight();
        final int max = 4; // maximum Lines to grow
        final int minimumFontHeight = fontHeight * ((lines < max ? (lines < 1 ? 1 : lines) : max) + 1);

        Log.d("cha:", "setting height to: " + minimumFontHeight);
        textWrapper.setMinHeight(minimumFontHeight);

        navigator.applyToChildren();
      }
    });

    textFieldYLayout.setFlex(1f);
    textWrapper.appendChild(textFieldYLayout);

    IconButton sendButton = new IconButton(context);
    sendButton.setCaption(toIcon("icon_send"));
    sendButton.setMargin(TOP, dp(4));
    form.appendChild(sendButton);

    // Steps in order: validateAndSendText checks network, chat state and text length;
    // attachUserToParcel adds the last user; loadEventWithRelations adds the event; sendMessage on
    // the next statement saves and syncs; clearTextField empties the field and pushes 22.
    f2.b_2 sendClicks = sendButton
        .onClick()
        .c(button -> validateAndSendText(context, (YButton) button))
        .r(Registry.getInstance().resolve(UserService.class).getLastUser(),
            (parcel, user) -> attachUserToParcel((RxParcel) parcel, (User) user))
        .c(parcel -> loadEventWithRelations((RxParcel) parcel))
        .i(t2.e_2.b);
    f2.b_2 savedMessages = new m_2(sendClicks, parcel -> sendMessage((RxParcel) parcel), k2.b_2.d)
        .i(e2.c.a());
    m2.c sendObserver = new m2.c(parcel -> clearTextField((RxParcel) parcel), k2.b_2.e, k2.b_2.c);
    savedMessages.l(sendObserver);
    disposables.add(sendObserver);

    // loadEventForUser loads the event and stores the user id on chatDelegate. markEventRead sets
    // isRead. applyEventData then decides isChatEnabled and isDeleted. Errors go to ignoreError,
    // which does nothing, and warnIfChatDisabled only logs.
    f2.b_2 userEvents = Registry.getInstance().resolve(UserService.class)
        .getLastUser()
        .i(e2.c.a())
        .c(user -> loadEventForUser((User) user))
        .c(parcel -> markEventRead((RxParcel) parcel));
    m2.c userEventObserver = new m2.c(parcel -> applyEventData((RxParcel) parcel),
        error -> ignoreError((Throwable) error), this::warnIfChatDisabled);
    userEvents.l(userEventObserver);
    disposables.add(userEventObserver);

    // rebuild the event card and chat on every trigger and on message updates
    f2.b_2 messagesUpdated = new p_2(Registry.getInstance().resolve(AppService.class).subject,
        data -> isMessagesUpdated((RxParcel) data), 0);
    f2.b_2 triggers = f2.b_2.h(trigger, new n2.k_2(messagesUpdated, data -> fixedTriggerValue((RxParcel) data), 1))
        .r(Registry.getInstance().resolve(UserService.class)
            .getSubject(), (value, user) -> createGoParcel((Integer) value, (User) user))
        .c(parcel -> loadEventForParcel((RxParcel) parcel))
        .c(parcel -> buildEventCard((RxParcel) parcel))
        .i(e2.c.a());
    // The items reach updateList, which is passed alongside this observer on the next statement.
    // The observer's own handlers are emptyListAction and noOpAction, which do nothing, and
    // logPathError, which only logs.
    m2.c listObserver = new m2.c(items -> emptyListAction((ArrayList) items),
        error -> logPathError((Throwable) error), EventView::noOpAction);
    triggers.l(new l_2(listObserver, items -> updateList((ArrayList) items), k2.b_2.d, k2.b_2.c, k2.b_2.c));
    disposables.add(listObserver);

    // Uses the constructor argument isDeletedEvent, not the isDeleted field. An event that
    // applyEventData later finds deleted can therefore still open the editor.
    m2.c editObserver = new m2.c(button -> openEditOrWarn(isDeletedEvent, (YButton) button), k2.b_2.e, k2.b_2.c);
    this.t_bar.iconLbl1
        .onClick()
        .l(editObserver);
    disposables.add(editObserver);

    this.listenToShareBtn(context);

    this.listenToDeleteBtn();

    // Status buttons are wired only when the event was not deleted at construction; the eventId
    // passed here is the one given to the constructor.
    if (!isDeleted) {
      this.listenToStatusButtons(eventId);
    }

    this.listenToExportBtn(context);

    // initial trigger to refresh event screen
    this.trigger.k(0);

  }

  /**
   * The key is translated and used as the popup title, and message is the body. Several callers
   * pass null as the body.
   */
  private void showAlert(String key, String message) {
    navigator.showPopUp(PopUp.alert(i18n(key), message));
  }

  /**
   * Joins up to three parts. Children come first, with "→ person" or "→ mich" for "umgang" events.
   * The time span follows in German date formats in the default time zone. A repetition part comes
   * last. statusBarRequired, status and deleted are accepted but not read here.
   */
  private String generateEventSummary(String childNames, Date start, Date end, String type, String person, boolean statusBarRequired, byte status, boolean deleted, boolean repeated, String frequency, int interval, Date until, boolean allDay) {
    String summary = "";

    if (childNames != null) {
      summary += "🙂 " + childNames;

      if (type.equals("umgang") && person != null)
        summary += " → " + person;
      else if (type.equals("umgang")) summary += " → " + "mich";

      summary += "  ";}

    if (start != null && end != null) {
      summary += "🕑\u00A0";

      // All-day events show dates only: "Am <dd.MM.yy> ganztägig" when start and end fall on the
      // same day, else "<start> - <end> ganztägig".
      if (allDay) {
        // for all day events
        // show just the days

        if (DateHelper.daysBetween(start, end) == 0)
          summary += "Am "+ DateHelper.format(start, "dd.MM.yy", Locale.GERMAN, TimeZone.getDefault()) +" ganztägig";
        else
          summary += DateHelper.format(start, "dd.MM.yy", Locale.GERMAN, TimeZone.getDefault()) + " - " + DateHelper.format(end, "dd.MM.yy", Locale.GERMAN, TimeZone.getDefault()) +" ganztägig";
      }
      else {
        String dateFormat = "dd.MM.yy";

        String startFormat = DateHelper.format(start, dateFormat, Locale.GERMAN, TimeZone.getDefault());
        String endFormat = DateHelper.format(end, dateFormat, Locale.GERMAN, TimeZone.getDefault());

        // Comparing the formatted day strings detects the same calendar day in the default zone,
        // giving "dd.MM.yy HH:mm - HH:mm". A span across midnight repeats the full date and time
        // on both sides.
        if (startFormat != null && startFormat.equals(endFormat))
          summary += startFormat + " " + DateHelper.format(start, "HH:mm", Locale.GERMAN, TimeZone.getDefault()) + " - " +
              DateHelper.format(end,"HH:mm", Locale.GERMAN, TimeZone.getDefault());
        else
          summary += DateHelper.format(start, "dd.MM.yy HH:mm", Locale.GERMAN, TimeZone.getDefault()) + " - " +
              DateHelper.format(end,"dd.MM.yy HH:mm", Locale.GERMAN, TimeZone.getDefault());
      }
    }

    if (repeated) {
      summary += " ↻\u00A0";

      if (frequency != null && !frequency.isEmpty()) {
        // The interval becomes an ordinal prefix such as "3." for every third period. Interval 1
        // yields an empty prefix, so the text reads as plain weekly, daily or yearly.
        String frqStr = interval +".";
        String days = "";

        if (frqStr.equals("1.")){
          frqStr = "";
        }

        // "14days" shares the weekly text; its interval only appears through frqStr. Any other
        // frequency value adds no repetition text, though the "endet am" suffix below is still
        // added when until is set.
        switch (frequency) {
          case "weekly":
          case "14days":
            days =  DateHelper.format(start, "EEE", Locale.GERMAN, TimeZone.getDefault());
            // Collects the weekday abbreviation of start and of each following day up to end,
            // concatenated with no separator. An event from Monday to Wednesday gives daysBetween
            // 2, so x takes 1 and 2 and three abbreviations are joined.
            long daysBetween = DateHelper.daysBetween(start, end);

            if (daysBetween != 0) {
              for (int x=1;x<=daysBetween;x++) {
                Date newDate = DateHelper.addDays(start, x);
                days += DateHelper.format(newDate, "EEE", Locale.GERMAN, TimeZone.getDefault());
              }
            }

            summary += i18n("repeat_weekly_short", new String[]{frqStr, days});

            break;
          case "daily":
            summary += i18n("repeat_daily_short", new String[]{frqStr});
            break;
          case "yearly":
            summary += i18n("repeat_yearly_short", new String[]{frqStr});
            break;
        }

        // Inside the frequency check, so a repeated event with an empty frequency shows only the
        // repeat symbol, even if until is set.
        if (until != null){
          summary += " endet am " + DateHelper.format(until, "dd.MM.yy", Locale.GERMAN, TimeZone.getDefault());
        }
      }
    }

    return summary;
  }

  /**
   * Used by the gallery chain. It looks the event up by eventId and loads child and partner
   * relations. A missing row is replaced by an empty new Event, so saveFileMessage still receives
   * a non-null event.
   */
  f2.c loadEventIntoParcel(RxParcel parcel) {

    QueryBuilder queryBuilder = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(this.eventId));
    Event event = (Event) queryBuilder.unique();
    if (event != null) {
      // loads child and partner for event instance
      event.loadRelations();
    }
    else {
      event = new Event();
    }
    parcel.setMeta("event", event);
    return f2.b_2.g(parcel);
  }

  /**
   * Matches one of the user's children to the child id stored in an event-to-child relation.
   */
  static boolean isLinkedChild(final EventToChild r, final Child child) {
    return child.id == r.childId;
  }

  /**
   * Expects the user to own a child matching the relation. The id of find's result is read
   * directly.
   */
  public static Long findChildId(final User user, final EventToChild r) {
    final Child child = find(user.children, candidate -> isLinkedChild(r, candidate)); // filter for matching child
    return child.id;
  }

  // save file message to database!
  void saveFileMessage(RxParcel message) {
    User user = message.gettMeta("user");
    String path = message.gettMeta("path");
    Event event = message.gettMeta("event");
    AbstractDao messageDao = Registry.getInstance()
        .resolve(DatabaseService.class)
        .getDefSession().getMessageDao();

    Message message1 = new Message();
    message1.text = "";
    message1.author = user.id;
    message1.fileName = path;

    if (event != null) {
      Partner partner = event.getPartner(user);
      message1.partner = partner.id;
      message1.eventId = event.id;

      // If there is only single child for current user, then set message linked to child
      List linkedChilds = map(event.relations, relation -> findChildId(user, relation));

      // The list has one entry per event relation, so an event linked to two children leaves
      // message1.child unset.
      if (linkedChilds.size() == 1) {
        message1.child = (Long) linkedChilds.get(0);
      }
    }

    messageDao.save(message1);

    Registry.getInstance().resolve(BackendService.class).syncMessages();
    trigger.k(33);
  }

  void showError(Throwable e) {
    navigator.showPopUp(PopUp.alert(i18n("error"), e.getLocalizedMessage()));
  }

  // pick content for the chosen file action
  void onActionClicked(String type) {
    Log.d("ev:", "clicked action "+ type);

    this.chatDelegate.pickContent(type, navigator);
  }

  /**
   * The flyout is shown only while isChatEnabled is true. Otherwise an alert with a null body
   * appears and no picker opens.
   */
  public void showFileActions(GetFileActionsView action, YButton self) {
    if (isChatEnabled) {
      FlyOut flyOut = new FlyOut(FlyOutType.form, "", action);

      navigator.showFlyOut(flyOut);
    } else {
      showAlert("chat_not_enabled", null);
    }
  }

  /**
   * The network is checked before the database. Offline, or with no event row for eventId, it
   * returns n_2.h after any alert. Otherwise it returns a "check" parcel carrying the event for
   * confirmDelete.
   */
  f2.c checkNetworkForDelete(YButton self) {
    boolean isNetworkAvail = UtilsOS.isNetworkAvailable(self.getContext());
    if (!isNetworkAvail) {
      showAlert("no_internet_error", null);
      return n_2.h;
    }

    QueryBuilder queryBuilder = Registry.getInstance()
            .resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(this.eventId));
    Event event = (Event) queryBuilder.unique();
    if (event != null) {
      return f2.b_2.g(new RxParcel("check", RxParcel.Type.WAIT).setMeta("event", event));
    }
    else {
      return n_2.h;
    }
  }

  static boolean isOkOrChecked(PopUp.ClickType clickType) {
    return clickType == PopUp.ClickType.ok || clickType == PopUp.ClickType.checked;
  }

  static boolean isOkClick(PopUp.ClickType clickType) {
    return clickType == PopUp.ClickType.ok;
  }

  /**
   * The user may continue when they authored the event or when isDeleted is true. Other users get
   * an alert. Repeated events get a popup with an extra checkbox, and the predicate accepts ok or
   * checked. Non-repeated events accept ok only.
   */
  f2.c confirmDelete(RxParcel parcel) {
    Event event = parcel.gettMeta("event");
    User me = Registry.getInstance().resolve(UserService.class).lastKnownUser;

    if (event != null && me != null) {
      // only the author may delete an event that is not deleted yet
      if (me.id.equals(event.author) || isDeleted) {
        // if repeated event, ask whether delete only date or whole event
        if (event.repeated) {
          PopUp confirmDeletePopup = new PopUp(PopUp.Type.confirm, "", i18n("confirm_delete_event"), true, i18n("confirm_delete_event_label"));
          confirmDeletePopup.confirmLabel = i18n("delete_event_too");
          confirmDeletePopup.cancelLabel = i18n("keep_event");

          navigator.showPopUp(confirmDeletePopup);

          return new p_2(confirmDeletePopup.subject, s1 -> isOkOrChecked((PopUp.ClickType) s1), 0);
        } else {
          PopUp confirmDeletePopup = new PopUp(PopUp.Type.confirm, "", i18n("confirm_delete_event"));
          confirmDeletePopup.confirmLabel = i18n("delete_event_too");
          confirmDeletePopup.cancelLabel = i18n("keep_event");

          navigator.showPopUp(confirmDeletePopup);

          return new p_2(confirmDeletePopup.subject, s1 -> isOkClick((PopUp.ClickType) s1), 0);
        }
      }
      else {
        showAlert("cannot_delete_partner_event", "");
        return n_2.h;
      }
    }
    else {
      return n_2.h;
    }
  }

  /**
   * deleteEvent later reads both values. With ok on a repeated event it removes only one
   * repetition; with checked it deletes the whole event.
   */
  static RxParcel createDeleteParcel(PopUp.ClickType s, User me) {
    RxParcel rxParcel = new RxParcel("ok", RxParcel.Type.WAIT).setMeta("type", s);
    rxParcel.setMeta("user", me);

    return rxParcel;
  }

  /**
   * True when this.date lies in the repetition's span after both ends are cleared to midnight in
   * tz, with both bounds inclusive. A repetition from 10:00 to 12:00 on day D, with date at
   * midnight of D, gives start equal to date and end equal to date, so it is true.
   */
  public boolean isRepetitionOnDate(TimeZone tz, Date[] clearedRepetitionDate) {
    return (DateHelper.clearTime(clearedRepetitionDate[0], tz).before(this.date) || DateHelper.clearTime(clearedRepetitionDate[0], tz).equals(this.date)) && (DateHelper.clearTime(clearedRepetitionDate[1], tz).after(this.date) || DateHelper.clearTime(clearedRepetitionDate[1], tz).equals(this.date));
  }

  /**
   * Repeated event with ok: only the repetition on this.date is excluded, and only when date is
   * set and a match is found. Non-repeated events, and repeated ones confirmed with checked, are
   * marked deleted. When a partner exists, a message about the change is saved. The method always
   * syncs events and messages and broadcasts "updated_events", which leads to trigger 44.
   */
  void deleteEvent(RxParcel parcel) {
    PopUp.ClickType clickType = parcel.gettMeta("type");
    User me = parcel.gettMeta("user");
    final AbstractDao eventDao = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getEventDao();
    QueryBuilder qb = eventDao.queryBuilder();
    qb.where(EventDao.Properties.Id.eq(eventId));
    Event event = (Event) qb.unique();

    if (event != null) {
      User partner = event.getPartner(me);
      AbstractDao messageDb = Registry.getInstance()
          .resolve(DatabaseService.class).getDefSession().getMessageDao();

      if (event.repeated && clickType == PopUp.ClickType.ok) {
        // if date is not null, delete not whole event instead, just this day
        if (this.date != null) {
          // Only the repetitions of the month around this.date are searched, and the first range
          // covering the day is excluded.
          ArrayList dates = event.getAllRepetitionsInAMonth(this.date);
          TimeZone tz = TimeZone.getDefault();

          Date[] clearedRepetitionDate = (Date[]) find(dates, range -> isRepetitionOnDate(tz, (Date[]) range));
          if (clearedRepetitionDate != null) {
            event.setNewExclusion(clearedRepetitionDate);

            if (partner != null) {
              Message message = new Message();
              message.type = 1;
              message.text = i18n(
                  "message_one_repetition_deleted",
                  new String[]{
                      me.getFullName(),
                      DateHelper.format(clearedRepetitionDate[0], "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault()),
                      DateHelper.format(clearedRepetitionDate[1], "EE, d.M.yy HH:mm", Locale.GERMAN, TimeZone.getDefault())
                  }
              );

              message.author = me.id;
              message.partner = partner.id;
              message.eventId = event.id;

              // A failed message save is only logged, so the exclusion or delete below still
              // happens.
              try {
                messageDb.save(message);
              }
              catch (Exception e) {
                Log.e("eec:", "something went wrong during message save: "+ e.getLocalizedMessage());
              }
            }
          }

          // The event is marked dirty and updated even when no repetition matched the day.
          event.dirty = true;
          eventDao.update(event);
        }
      }
      else {
        if (partner != null) {
          Message message = new Message();
          message.type = 1;
          message.text = i18n("message_deleted", new String[]{me.getFullName()});
          message.author = me.id;
          message.partner = partner.id;
          message.eventId = event.id;

          try {
            messageDb.save(message);
          }
          catch (Exception e) {
            Log.e("eec:", "something went wrong during message save: "+ e.getLocalizedMessage());
          }
        }

        // dirty, deleted and deletedByPartner are set together before the update, so the next
        // syncEvents picks up the deletion.
        event.dirty = true;
        event.deleted = true;
        event.deletedByPartner = 1;
        eventDao.update(event);
      }
    }

    Registry.getInstance().resolve(BackendService.class).syncEvents();
    Registry.getInstance().resolve(BackendService.class).syncMessages();

    Registry.getInstance().resolve(AppService.class).send(new RxParcel("updated_events"));
  }

  /**
   * Closes the whole screen once the delete chain has finished.
   */
  void closeController(RxParcel parcel) {
    navigator.controller.finish();
  }

  /**
   * The busy popup stays visible while the PDF is built. openExportedPdf closes it on success.
   */
  void showExportBusy(YButton buttonView) {
    PopUp waitPopUp = PopUp.busy(i18n("exporting_event"), i18n("wait_message"));
    navigator.showPopUp(waitPopUp);
  }

  /**
   * The name carries the current time in epoch milliseconds, so each export gets a new file. An
   * IOException turns the name into an empty string, which openExportedPdf treats as failure.
   * Other exceptions propagate to showExportError.
   */
  String createExportPdf(Context context, YButton self) {
    Log.d("ev:", "export event");

    String filename = "gg_termin_export_" + (new Date()).getTime() + ".pdf";

    try {
      this.chatDelegate.createPdf(context, "Termin: "+ cardPath.title, adapter, listView, filename);
    } catch (IOException e) {
      filename = "";
    }

    return filename;
  }

  /**
   * An empty name means createExportPdf failed. Otherwise the busy popup is closed, and the Uri
   * for cacheDir/attachments/chatexport/<filename> is opened through openPdfUri.
   */
  void openExportedPdf(Context context, String filename) {
    if (!filename.isEmpty()) {
      navigator.closePopUp();

      File cacheDir = getContext().getCacheDir();
      Uri resultUri = FileProvider.d(context, new File(cacheDir.getAbsolutePath() + "/attachments/chatexport/" + filename));
      this.openPdfUri(context, resultUri, filename);
    }
    else {
      showAlert("exporting_pdf_failed", "");
    }
  }

  /**
   * Shows the exception message when there is one. When it is null, the message falls back to the
   * "exporting_pdf_failed_android" key, and the exception's string form is logged instead.
   */
  void showExportError(final Throwable e) {
    PopUp popUp;

    if (e.getMessage() != null) {
      popUp = PopUp.alert("Termin Export Error", e.getMessage());
      Log.e("Termin Export Error", e.getMessage());
    } else {
      popUp = PopUp.alert("Termin Export Error", i18n("exporting_pdf_failed_android"));
      Log.e("Termin Export Error", String.valueOf(e));
    }

    navigator.showPopUp(popUp);
  }

  /**
   * Padding for the info flyout content: dp(15) on the sides and top, and dp(30) at the bottom.
   */
  static void styleInfoButtonLayout(YLayout self) {
    self.setPosition(TOP, dp(2));
    self.setPadding(HORIZONTAL, dp(15));
    self.setPadding(TOP, dp(15));
    self.setPadding(BOTTOM, dp(30));
  }

  void showFlyOut(FlyOut flyOut, YButton self) {
    navigator.showFlyOut(flyOut);
  }

  /**
   * Builds a calendar insert intent from cardPath, so it relies on buildEventCard having filled
   * start and end. The title is prefixed with the child names when there are any. HAS_ALARM 1 asks
   * for a reminder. The chooser lets the user pick the calendar app.
   */
  void shareEvent(Context context, YButton self) {
    Log.d( "shareButton", "share" );

    Intent intent = new Intent( Intent.ACTION_INSERT );

    intent.setData( CalendarContract.Events.CONTENT_URI ); // fill in data of event, which will be exported

    String title = cardPath.childNames != null && !cardPath.childNames.isEmpty() ? cardPath.childNames + ": " + cardPath.title : cardPath.title;

    intent.putExtra( CalendarContract.Events.TITLE, title );
    intent.putExtra( CalendarContract.Events.ALL_DAY, cardPath.allDay );
    intent.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, cardPath.start.getTime() );
    intent.putExtra( CalendarContract.EXTRA_EVENT_END_TIME, cardPath.end.getTime() );
    intent.putExtra( CalendarContract.Events.HAS_ALARM, 1 ); // means set reminder

    // descriptive text
    String desc = i18n("event_type_label", new String[]{cardPath.event_type.substring(0, 1).toUpperCase() + cardPath.event_type.substring(1)});

    if (cardPath.event_type.equals("umgang") && cardPath.person != null)
      desc += "\n" + i18n("event_assigned_to", new String[]{cardPath.person});
    else if (cardPath.event_type.equals("umgang"))
      desc += "\n" + i18n("event_assigned_to_me");

    intent.putExtra( CalendarContract.Events.DESCRIPTION, desc );

    if (cardPath.repeated && cardPath.frequency != null && !cardPath.frequency.isEmpty()) {
      List<String> repeatingEventDetails = new ArrayList<>();
      // "daily" with interval 3 and an until date gives "FREQ=DAILY;INTERVAL=3;UNTIL=" followed by
      // the formatted date. "14days" always maps to "FREQ=WEEKLY;INTERVAL=2", whatever the stored
      // interval is.
      String rr = cardPath.frequency.equals("14days") ? "FREQ=WEEKLY" : "FREQ=" + cardPath.frequency.toUpperCase();

      repeatingEventDetails.add(rr);

      // important to mention every 14days to FREQ=WEEKLY;INTERVAL=2
      if (cardPath.frequency.equals("14days")) {
        repeatingEventDetails.add("INTERVAL=2");
      } else if (cardPath.interval > 1) {
        repeatingEventDetails.add("INTERVAL=" + cardPath.interval);
      }

      if (cardPath.until != null) {
        String until = DateHelper.format(cardPath.until, "YYYYMMdd", Locale.getDefault(), TimeZone.getDefault());

        if (until != null)
          repeatingEventDetails.add("UNTIL=" + until);
      }

      Log.d("ev:", "repeating rules: " + String.join(";", repeatingEventDetails));

      intent.putExtra(CalendarContract.Events.RRULE, String.join(";", repeatingEventDetails));
      Toast.makeText(context, i18n("repeat_share_toast"), Toast.LENGTH_LONG).show();
    }

    context.startActivity( Intent.createChooser( intent, i18n("export_event_to_calendar_android")));
  }

  // returns true if button click is ok and network connection is available
  boolean isNetworkOkClick(PopUp.ClickType s) {
    if (!UtilsOS.isNetworkAvailable(this.getContext())) {
      showAlert("no_internet_error", null);
    }

    return s == PopUp.ClickType.ok && UtilsOS.isNetworkAvailable(this.getContext());
  }

  // on button click, we show status confirm popup
  f2.c showStatusConfirm(Byte s) {
    this.eventStatus = s;

    String statusType = "";

    switch (s) {
      case 1:
        statusType = i18n("event_accept"); break;
      case 2:
        statusType = i18n("event_decline"); break;
      case 4:
        statusType = i18n("event_discuss"); break;
    }

    PopUp confirmPopup = new PopUp(PopUp.Type.confirm, "", i18n("confirm_status_change", new String[]{statusType}));

    navigator.showPopUp(confirmPopup);

    return new p_2(confirmPopup.subject, clickType -> isNetworkOkClick((PopUp.ClickType) clickType), 0);
  }

  /**
   * Requires a card built from a non-deleted event, a chosen status, and a serverId copied by
   * buildEventCard. It writes the status locally and marks the event dirty. The event's status is
   * then passed on, becoming the Byte that createStatusParcel reads.
   */
  f2.c updateEventStatus(PopUp.ClickType c) {
    if (this.cardPath != null && this.eventStatus != null && !this.cardPath.deleted) {
      Long serverId = this.cardPath.serverId;

      if (serverId != null) {
        AbstractDao eventDao = Registry.getInstance()
            .resolve(DatabaseService.class).getDefSession().getEventDao();
        Log.d("evt:", "change event status "+ serverId +" -> "+ this.eventStatus);
        QueryBuilder query = eventDao.queryBuilder();
        query.where(EventDao.Properties.ServerId.eq(serverId));
        Event event = (Event) query.unique();

        // update local event data
        if (event != null) {
          Log.d("evt:", "found event: "+ event.title);

          event.status = this.eventStatus;
          event.dirty = true;

          eventDao.update(event);
        }

        // updated current event
        return f2.b_2.g(event.status);
      }
    }

    return n_2.h;
  }

  /**
   * Pairs the saved status with the current user under the keys "status" and "user" that
   * sendStatusMessage and onStatusSaved read.
   */
  static RxParcel createStatusParcel(Byte byte1, User user) {
    return new RxParcel("wait", RxParcel.Type.WAIT).setMeta("status", byte1).setMeta("user", user);
  }

  /**
   * Static, so it takes the eventId captured by listenToStatusButtons rather than the field.
   */
  private static f2.c loadEventForStatus(Long eventId, RxParcel result) {
    // get event from db
    final QueryBuilder queryBuilder = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(eventId));
    Event theEvent = (Event) queryBuilder.unique();
    theEvent.loadRelations();

    result.setMeta("event", theEvent);

    return f2.b_2.g(result);
  }

  /**
   * Returns n_2.h when the event, the user or the partner is missing, so no message is saved in
   * that case. It does not sync by itself; onStatusSaved requests the syncs afterwards.
   */
  static f2.c sendStatusMessage(RxParcel res) {
    final User currentUser = res.gettMeta("user");
    final Event event = res.gettMeta("event");
    byte userStatus = (Byte) res.getMeta("status");
    String statusStr = "";

    switch (userStatus) {
      case 1:
        statusStr = i18n("event_accept"); break;
      case 2:
        statusStr = i18n("event_decline"); break;
      case 4:
        statusStr = i18n("event_discuss"); break;
    }

    if (event != null && currentUser != null) {
      final String messageText = i18n("message_status_change", new String[]{currentUser.getFullName(), statusStr});

      Partner partner = event.getPartner(currentUser);

      if (partner != null) {
        Message messageToSend = new Message();
        messageToSend.text = messageText;
        messageToSend.author = currentUser.id;
        messageToSend.partner = partner.id;
        messageToSend.eventId = event.id;
        messageToSend.type = 1;

        // send to database
        Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().save(messageToSend);

        return f2.b_2.g(res);
      }
    }

    return n_2.h;
  }

  /**
   * Both syncs run because the status change and the new status message are only local until then.
   * Pushing 33 rebuilds the chat, and changeButtonsStatus updates the card's buttons directly.
   */
  void onStatusSaved(RxParcel result) {
    byte status = (Byte) result.gettMeta("status");
    Registry.getInstance().resolve(BackendService.class).syncEvents();
    // sync messages (as we send new "message")
    Registry.getInstance().resolve(BackendService.class).syncMessages();
    trigger.k(33);

    // update card data
    this.cardPath.cell.changeButtonsStatus(status);

    // close popup
    navigator.closePopUp();
  }

  // on list item/chat file click
  public void onListItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, "is view a list view? "+ (view == this.listView));
    Log.d(TAG, "is parent a list view? "+ (parent == this.listView));

    ListPath v = this.adapter.getListPath(position);

    if (v != null && v.isClickable) {
      Log.d(TAG, "click on view: " + v.type);

      if (v instanceof ChatPath) {
        ChatPath chatPath = (ChatPath) this.adapter.getListPath(position);
        String imagePath = chatPath.imageName;

        // if imagePath isPdf
        if (imagePath.toLowerCase().endsWith(".pdf")) {
          File cacheDir = this.getContext().getCacheDir();
          Uri resultUri = FileProvider.d(context, new File(cacheDir.getAbsolutePath() + "/attachments/" + chatPath.author + "/" + chatPath.imageName));

          Intent intent = new Intent();
          intent.putExtra(Intent.EXTRA_STREAM, resultUri);
          intent.setType("application/pdf");
          intent.setAction(Intent.ACTION_VIEW);

          if (context.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
            // no pdf reader: fall back to sending the file
            intent.setAction(Intent.ACTION_SEND);
          } else {
            Log.d(TAG, "there is pdf reader");

            intent.setData(resultUri);
          }

          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent, imagePath);
          view.getContext().startActivity(chooser);
        }
        else if (!imagePath.equals("")) {
          // else normal image open
          Intent intent = new Intent(view.getContext(), ImageZoomController.class);
          intent.putExtra("imagePath", chatPath.imageName);
          intent.putExtra("author", chatPath.author);
          view.getContext().startActivity(intent);
        }
      }
    }

    this.hideKeyboard();
  }

  /**
   * Reached only from the delete confirmation, so clickType is not checked again. Deletion goes
   * through BackendService by localId, and this method pushes no trigger value itself.
   */
  public void deleteChatMessage(ListPath v, PopUp.ClickType clickType) {
    BackendService backendService = Registry.getInstance()
        .resolve(BackendService.class);
    Log.d(TAG, "chat: deleting");
    ChatPath vv = (ChatPath) v;
    backendService.deleteMessageSync(vv.localId);
    navigator.closePopUp();
  }

  /**
   * Used by the send chain. It has the same lookup and empty-Event fallback as loadEventIntoParcel
   * and loadEventForParcel, so sendMessage always receives an event object.
   */
  f2.c loadEventWithRelations(RxParcel result) {
    final QueryBuilder queryBuilder = Registry
        .getInstance().resolve(DatabaseService.class)
        .getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(this.eventId));
    Event event = (Event) queryBuilder.unique();
    // loads child and partner for event instance
    if (event != null) {
      event.loadRelations();
    }
    else {
      event = new Event();
    }
    result.setMeta("event", event);

    return f2.b_2.g(result);
  }

  /**
   * Expects the parcel's user, text and event, and expects getPartner to find a partner, whose id
   * is read without a check. It saves a plain text message and requests a message sync.
   */
  static void sendMessage(RxParcel p) {
    String text = p.gettMeta("message");
    User user = p.gettMeta("user");
    Event event = p.gettMeta("event");
    User partner = event.getPartner(user);
    AbstractDao messageDb = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getMessageDao();

    Message message = new Message();
    message.text = text;
    message.author = user.id;
    message.partner = partner.id;
    message.eventId = event.id;

    messageDb.save(message);

    Registry.getInstance().resolve(BackendService.class).syncMessages();
  }

  /**
   * setText("") also fires afterTextChanged, which shrinks the text wrapper. Pushing 22 rebuilds
   * the chat so the new message appears.
   */
  void clearTextField(RxParcel v) {
    this.textField.setText("");
    this.trigger.k(22);
  }

  /**
   * Sets chatDelegate.userId before any attachment is saved. The returned parcel carries the user
   * and the event, with a new Event when the row is missing.
   */
  f2.c loadEventForUser(User user) {
    this.chatDelegate.userId = user.id;

    final QueryBuilder queryBuilder = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(this.eventId));
    Event event = (Event) queryBuilder.unique();
    // loads child and partner for event instance
    if (event != null) {
      event.loadRelations();
    } else {
      event = new Event();
    }

    return f2.b_2.g(new RxParcel("check", RxParcel.Type.WAIT).setMeta("user", user).setMeta("event", event));
  }

  // marks event as read
  static f2.c markEventRead(RxParcel p) {
    Event event = p.gettMeta("event");
    User currentUser = p.gettMeta("user");

    AbstractDao eventDao = Registry.getInstance()
        .resolve(DatabaseService.class).getDefSession().getEventDao();

    event.isRead = true;
    eventDao.update(event);

    return f2.b_2.g(new RxParcel("check", RxParcel.Type.WAIT).setMeta("user", currentUser).setMeta("event", event));
  }

  /**
   * Selects the given person's own relations that are not marked deleted.
   */
  public static boolean isActiveRelation(User currentUser, UserToChild r) {
    return currentUser.id.equals(r.userId) && !r.deleted;
  }

  private static boolean isSameUserAndChild(User currentUser, UserToChild currRelation, UserToChild r) {
    return currentUser.id.equals(r.userId) && currRelation.childId == r.childId;
  }

  /**
   * For each active relation of the partner found in currentUser.relations, it finds the current
   * user's relation to the same child. Chat stays enabled only when both relations grant CALENDAR
   * for every such child. If the partner has two shared children and the user's relation to the
   * second lacks CALENDAR, chat is disabled. No partner relations leaves it enabled, and no
   * partner disables it.
   */
  void applyEventData(RxParcel eventAndUser) {
    final Event event = eventAndUser.gettMeta("event");
    final User currentUser = eventAndUser.gettMeta("user");
    this.isDeleted = event.deleted;

    // check if partner user grant user permission for event view
    Partner userPartner = event.getPartner(currentUser);

    if (userPartner != null) {
      final Iterator partnerRelations = findAll(currentUser.relations, relation -> isActiveRelation(userPartner, relation)).iterator();

      // chat is enabled only if partner and user both grant calendar permission for every child
      boolean isUserHasAtLeastOnePartnerWithoutPermission = false;

      while (partnerRelations.hasNext()) {
        UserToChild currRelation = (UserToChild) partnerRelations.next();

        Log.d("scv:", "partner relation: "+ currRelation.childId +" "+ currRelation.userId +" "+ currRelation.settings);
        // Expects the current user to have a relation for every child the partner is linked to,
        // because r.settings is read directly.
        final UserToChild r = find(currentUser.relations, curr -> isSameUserAndChild(currentUser, currRelation, curr));
        int currUserRelationSettings = r.settings;
        Log.d("scv:", "user settings: "+ currUserRelationSettings);

        isUserHasAtLeastOnePartnerWithoutPermission = isUserHasAtLeastOnePartnerWithoutPermission
            || !(PartnerPermission.hasPermission(PartnerPermission.CALENDAR, currRelation.settings)
            && PartnerPermission.hasPermission(PartnerPermission.CALENDAR, currUserRelationSettings));
      }

      this.isChatEnabled = !isUserHasAtLeastOnePartnerWithoutPermission;
    }
    else {
      this.isChatEnabled = false;
    }

    if (!this.isChatEnabled) {
      Log.d("ev:", "event chats disabled");
    }
  }

  static void ignoreError(Throwable error) {
  }

  void warnIfChatDisabled() {
    if (!this.isChatEnabled) {
      Log.d("ev:", "event chats disabled");
    }
  }

  static boolean isMessagesUpdated(RxParcel data) {
    return data.message.equals("updated_messages");
  }

  /**
   * Every "updated_messages" parcel maps to 55, which createGoParcel only logs.
   */
  static Integer fixedTriggerValue(RxParcel parcel) {
    return 55;
  }

  /**
   * The trigger value is used only for the log line. The parcel carries just the user, and
   * loadEventForParcel adds the event.
   */
  static RxParcel createGoParcel(Integer i, User user) {
    Log.d("evt:", "triggered with: "+ i);
    return new RxParcel("go", RxParcel.Type.WAIT).setMeta("user", user);
  }

  /**
   * Used by the rebuild chain, with the same lookup and empty-Event fallback as the other load
   * methods.
   */
  f2.c loadEventForParcel(RxParcel result) {
    final QueryBuilder queryBuilder = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao().queryBuilder();
    queryBuilder.where(EventDao.Properties.Id.eq(this.eventId));
    Event event = (Event) queryBuilder.unique();
    // loads child and partner for event instance
    if (event != null) {
      event.loadRelations();
    } else {
      event = new Event();
    }
    result.setMeta("event", event);

    return f2.b_2.g(result);
  }

  static boolean isEventChild(final EventToChild r, final Child child) {
    return child.id == r.childId;
  }

  /**
   * Expects the user to own the event's child. The event's child names are built from the user's
   * own child list.
   */
  public static String childNameFor(User u, EventToChild relation) {
    final Child child = find(u.children, candidate -> isEventChild(relation, candidate)); // filter for matching child
    return child.name;
  }

  /**
   * True when the range overlaps the day from dayStart to dayEnd. Either the range starts inside the
   * day, ends inside it, or covers all of it.
   */
  public static boolean isDateInRange(Date dayStart, Date dayEnd, Date[] range) {
    // A repetition from 22:00 of the previous day to 01:00 of this day ends inside the day, so it
    // matches. A multi-day range starting before dayStart and ending after dayEnd matches through
    // the last clause.
    return isDateBetween(range[0], dayStart, dayEnd, true) || isDateBetween(range[1], dayStart, dayEnd, true) || ((range[0].before(dayStart) || range[0].equals(dayStart)) && (range[1].after(dayEnd) || range[1].equals(dayEnd)));
  }

  private static boolean isPartnerWithId(final Long authorId, final Partner curr) {
    return curr.id.equals(authorId);
  }

  private static boolean isSamePartner(Long partnerId, Partner p) {
    return p.id.equals(partnerId);
  }

  /**
   * Copies the event into the reused cardPath. For a repeated event it switches start and end to
   * the repetition on this.date. It then resolves the person, the author and the partner, loads
   * the event's messages as chat paths, adds a warning row when the partnership was deleted, and
   * returns card plus chat items. Without a partner it hides the form.
   */
  f2.c buildEventCard(RxParcel parcelData) {
    ArrayList chatElements = new ArrayList<>();
    Event event = parcelData.gettMeta("event");
    User currentUser = parcelData.gettMeta("user");

    this.cardPath.title = event.title;
    this.cardPath.start = event.start;
    this.cardPath.end = event.end;
    this.cardPath.createdAt = event.created;
    this.cardPath.serverId = event.serverId; // needed for update status
    this.cardPath.deleted = event.deleted;

    String childNames = TextUtils.join(", ", map(event.relations, relation -> childNameFor(currentUser, relation)));
    this.cardPath.childNames = childNames;

    this.cardPath.event_type = event.type;

    this.cardPath.allDay = event.allDay;

    // The assignment stores repeated and tests it in one step. For non-repeated events, frequency,
    // interval and until keep whatever an earlier build stored, and readers check repeated first.
    if (this.cardPath.repeated = event.repeated) {
      this.cardPath.frequency = event.frequency;

      // A missing or zero interval is shown and shared as 1.
      if (event.interval == null || event.interval == 0) {
        this.cardPath.interval = 1;
      } else {
        this.cardPath.interval = event.interval;
      }

      this.cardPath.until = event.until;

      if (this.date != null) {
        ArrayList dates = event.getAllRepetitionsInAMonth(this.date);
        Date from = clearTime(this.date, TimeZone.getDefault());
        // The day runs from midnight to 23:59:59 of this.date in the default zone. isDateInRange
        // picks the first repetition that touches that window.
        Date to = addSeconds(addDays(from, 1), -1L);

        Date[] clearedRepetitionDate = (Date[]) find(dates, range -> isDateInRange(from, to, (Date[]) range));
        if (clearedRepetitionDate != null) {
          // show the repetition of the selected day
          this.cardPath.start = clearedRepetitionDate[0];
          this.cardPath.end = clearedRepetitionDate[1];
        }
      }
    }

    // The status bar appears only on "umgang" events written by someone else. The user's own
    // events never get it.
    if (!event.author.equals(currentUser.id)) {
      this.cardPath.statusBarRequired = event.type.equals("umgang");
    }
    else {
      this.cardPath.statusBarRequired = false;
    }

    Long partnerId = event.person;

    // The partner choice ends as the author when the author is someone else, else the assigned
    // person when that is someone else, else null. getPartner then falls back to the event's
    // default partner.
    if (partnerId != null && !partnerId.equals(currentUser.id)) { // if event has assigned partner person that is not me
      Log.d(TAG, "find users partner: " + currentUser.partners.get(0).id + "  " + partnerId + "  " + currentUser.id + ", eventServerId: " + event.serverId);
      Partner personPartner = find(currentUser.partners, p -> isSamePartner(event.person, p));
      this.cardPath.person = personPartner.getFullName();

      Log.d(TAG, "find users partner: " + this.cardPath.person);
    } else partnerId = null;

    Long authorId = event.author;
    if (authorId != null && !authorId.equals(currentUser.id)) { // if event has assigned author partner that is not me
      Log.d(TAG, "find users partner: " + currentUser.partners.get(0).id + "  " + authorId + "  " + currentUser.id + ", eventServerId: " + event.serverId);
      Partner authorPartner = find(currentUser.partners, p -> isPartnerWithId(event.author, p));
      this.cardPath.author = authorPartner.getFullName();

      Log.d(TAG, "find users partner: " + this.cardPath.person);
      partnerId = authorId;
    }

    this.cardPath.status = event.status;
    chatElements.add(this.cardPath);

    User partner = event.getPartner(currentUser, partnerId);
    if (partner == null) {
      partner = event.getPartner(currentUser);
    }

    if (partner != null) {
      Log.d("ev:", "got partner: " + partner.getFullName());

      // load messages with partner
      final QueryBuilder qb =
          Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder();
      // Messages are selected by event id alone and ordered by date, then by serverId, so messages
      // sharing a date keep a stable order.
      qb.where(MessageDao.Properties.EventId.eq(event.id));
      qb.orderAsc(MessageDao.Properties.Date);
      qb.orderAsc(MessageDao.Properties.ServerId);

      List<Message> messages = qb.list();

      Log.d("ev:", "chat: got "+ messages.size() +" messages");

      parcelData.setMeta("messages", messages);

      ArrayList chatItems = new ArrayList<>();
      ChatPath chatPath;

      for (Message message : messages) {
        chatPath = ChatPath.createFromMessage(message, partner.id);

        chatItems.add(chatPath);
      }

      // if partnership is already deleted, add info msg
      if (!partner.deletedAt.isEmpty()) {
        InfoPath deletedInfo = new InfoPath();
        String date = DateHelper.format(
            DateHelper.parse(partner.deletedAt, GGConstants.jsonFormat, DateHelper.timezone_UTC),
            "dd.MM.YYYY", Locale.getDefault(), TimeZone.getDefault()
        );
        String message = date != null ? i18n("deleted_partner", new String[]{date}) : i18n("deleted_partner");
        deletedInfo.text = message;
        deletedInfo.warning = true;

        chatItems.add(deletedInfo);
      }

      chatElements.addAll(chatItems);
    }
    // if there is no partner, remove form at bottom
    else {
      // Hiding the form and removing the bottom padding lets the card use the full height when
      // there is nobody to chat with.
      form.setDisplay(YogaDisplay.NONE);
      setPadding(BOTTOM, 0);
    }

    return f2.b_2.g(chatElements);
  }

  static void styleOverlay(YLayout self) {
    self.setMinHeight(dp(50));
    self.setWidthPercent(100);
    self.setPosition(TOP, dp(50));
    self.setPadding(HORIZONTAL, dp(12));
    self.setPadding(VERTICAL, dp(8));
    self.setPositionType(ABSOLUTE);
    self.setJustifyContent(CENTER);
  }

  // created list paths and added to list adapter
  void updateList(ArrayList v) {
    if (v.size() > 5) {
      this.listView.setStackFromBottom(true);
    }

    this.adapter.setItems(v);
    this.adapter.notifyDataSetChanged();
  }

  static void emptyListAction(ArrayList v) {
  }

  static void logPathError(Throwable error) {
    Log.e("ev:", "chat: error by creating paths: "+ error.getLocalizedMessage());
  }

  static void noOpAction() {
  }

  /**
   * Passes eventId and this.date formatted as yyyyMMddHHmmss to EditEventController, so the editor
   * receives the same day the card shows.
   */
  private void openEditOrWarn(boolean isDeleted, YButton self) {
    if (isDeleted) {
      showAlert("cannot_edit_deleted_event", "");
    }
    else {
      Intent intent = new Intent(self.getContext(), EditEventController.class);
      intent.putExtra("id", eventId);
      intent.putExtra("date", DateHelper.format(this.date, "yyyyMMddHHmmss"));

      navigator.controller.startActivity(intent);
    }
  }

  private void scrollToTop(View view) {
    listView.smoothScrollToPosition(0);
  }

  /**
   * FLEX_START keeps the photo and send buttons at the top of the row while the text field grows
   * downwards.
   */
  static void styleRowLayout(YLayout self) {
    self.setPadding(TOP, dp(10));
    self.setPadding(BOTTOM, dp(10));
    self.setPadding(HORIZONTAL, dp(17));
    self.setFlexDirection(YogaFlexDirection.ROW);
    self.setAlignItems(YogaAlign.FLEX_START);
  }

  static boolean isEventsUpdated(RxParcel d) {
    return d.message.equals("updated_events");
  }

  void triggerRefreshOnUpdate(RxParcel d) {
    this.trigger.k(44);
  }

  /**
   * Checks in order: network, then chat state (the deleted-event message takes priority over chat
   * disabled), then text trimmed of surrounding whitespace. Input of only spaces counts as empty.
   * Text longer than 1006 characters after trimming is refused. Each failure shows an alert and
   * returns n_2.h.
   */
  f2.c validateAndSendText(Context context, YButton self) {
    boolean isNetworkAvail = UtilsOS.isNetworkAvailable(context);
    if (!isNetworkAvail) {
      showAlert("no_internet_error", null);
      return n_2.h;
    }

    if (!isChatEnabled || isDeleted) {
      if (isDeleted) {
        showAlert("chat_event_deleted", null);
      } else {
        showAlert("chat_not_enabled", null);
      }

      return n_2.h;
    }

    String messageText = textField.getText().toString().trim();

    if (messageText.isEmpty()) {
      showAlert("chat_no_text_error", null);
      return n_2.h;
    } else if (messageText.length() > 1006) {
      showAlert("chat_text_too_long_error", null);
      return n_2.h;
    }

    return f2.b_2.g(new RxParcel("tosave").setMeta("message", messageText));
  }

  /**
   * Adds the user to the same parcel and returns it rather than a copy.
   */
  static RxParcel attachUserToParcel(RxParcel parcel, User user) {
    parcel.setMeta("user", user);
    return parcel;
  }

  static void styleInfoPanel(YLayout self) {
    self.setPosition(TOP, dp(2));
    self.setPadding(HORIZONTAL, dp(15));
    self.setPadding(TOP, dp(15));
    self.setPadding(BOTTOM, dp(30));
  }

  void showInfoFlyOut(FlyOut flyOut, YButton self) {
    navigator.showFlyOut(flyOut);
  }

  /**
   * The gallery chain loads the event into each picked-file parcel, saves it with saveFileMessage
   * and reports errors with showError. File actions go to onActionClicked, and photo clicks open
   * the flyout. The same GetFileActionsView instance is reused for every flyout.
   */
  private void listenToAttachmentActions(Context context, IconButton photoButton) {
    this.chatDelegate.waitForPhotoPermission();

    // File selection from gallery and camera: load event, save file message, show errors
    f2.b_2 galleryImages = this.chatDelegate.waitForGalleryImage()
        .c(parcel -> loadEventIntoParcel((RxParcel) parcel));
    m2.c galleryObserver = new m_2(
        new m_2(galleryImages, parcel -> saveFileMessage((RxParcel) parcel), k2.b_2.d),
        k2.b_2.d, error -> showError((Throwable) error)).j();
    disposables.add(galleryObserver);

    GetFileActionsView fileActions = new GetFileActionsView(context);

    // handle file actions (camera or gallery)
    m2.c fileActionObserver = new m2.c(action -> onActionClicked((String) action), k2.b_2.e, k2.b_2.c);
    fileActions
        .getSubject()
        .l(fileActionObserver);
    disposables.add(fileActionObserver);

    m2.c photoObserver = new m2.c(button -> showFileActions(fileActions, (YButton) button), k2.b_2.e, k2.b_2.c);
    photoButton
        .onClick()
        .l(photoObserver);
    disposables.add(photoObserver);

  }

  /**
   * The delete flow runs in this order: checkNetworkForDelete, confirmDelete, createDeleteParcel
   * with the current user from getSubject, deleteEvent, then closeController.
   */
  private void listenToDeleteBtn() {
    f2.b_2 deleteClicks = this.t_bar
        .iconLbl2
        .onClick()

        .c(button -> checkNetworkForDelete((YButton) button))
        .c(parcel -> confirmDelete((RxParcel) parcel))
        .i(t2.e_2.b)
        .r(Registry.getInstance().resolve(UserService.class).getSubject(),
            (clickType, user) -> createDeleteParcel((PopUp.ClickType) clickType, (User) user));
    f2.b_2 deletedEvents = new m_2(deleteClicks, parcel -> deleteEvent((RxParcel) parcel), k2.b_2.d)
        .i(e2.c.a());
    m2.c deleteObserver = new m2.c(parcel -> closeController((RxParcel) parcel), k2.b_2.e, k2.b_2.c);
    deletedEvents.l(deleteObserver);
    disposables.add(deleteObserver);

  }

  /**
   * Export runs showExportBusy, then createExportPdf, then openExportedPdf. Errors raised while
   * building the PDF reach showExportError.
   */
  private void listenToExportBtn(Context context) {
    // action for export button: show busy popup, create pdf in background, then open it
    f2.b_2 exportClicks = new m_2(this.t_bar
        .iconLblplus
        .onClick(), button -> showExportBusy((YButton) button), k2.b_2.d)
        .i(t2.e_2.b);
    f2.b_2 exportedFiles = new n2.k_2(exportClicks, button -> createExportPdf(context, (YButton) button), 1)
        .i(e2.c.a());
    m2.c exportObserver = new m2.c(filename -> openExportedPdf(context, (String) filename),
        error -> showExportError((Throwable) error), k2.b_2.c);
    exportedFiles.l(exportObserver);
    disposables.add(exportObserver);
  }

  /**
   * Builds a message flyout with the "event_info_text" key and shows it when iconLbl2, the delete
   * icon, is clicked.
   */
  private void listenToInfoBtn(Context context) {
    final YLayout infoLo = new YLayout(context);
    infoLo.configure(self -> styleInfoButtonLayout((YLayout) self));

    infoLo.applyStyles("flyout.header");

    final YTextView tagInfoContent = new YTextView(context);
    tagInfoContent.setText(i18n("event_info_text"));
    tagInfoContent.applyStyles("label");
    infoLo.appendChild(tagInfoContent);

    FlyOut flyOut = new FlyOut(FlyOutType.message, "", infoLo);

    m2.c infoObserver = new m2.c(button -> showFlyOut(flyOut, (YButton) button), k2.b_2.e, k2.b_2.c);
    this.t_bar
        .iconLbl2
        .onClick()
        .l(infoObserver);
    disposables.add(infoObserver);
  }

  /**
   * The overlay is visible whenever the first visible row index is above 0, which means the card
   * at index 0 has scrolled out. mShow flips to false when that index grows and to true when it
   * shrinks.
   */
  private void listenToScroll() {
    this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      // first visible item of the previous scroll callback
      private int mLastFirstVisibleItem;
      // Determines the current state of scrolling
      private boolean mShow = true;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d(TAG, "firstVisibleItem is "+ firstVisibleItem);

        // if scolling into middle, show small fixed event bar above chat
        if (firstVisibleItem > 0) {
          eventSummaryLo.show();
        } else {
          eventSummaryLo.hide();
        }
        // differentiate between scroll up and down
        if (mLastFirstVisibleItem < firstVisibleItem && mShow) {
          mShow = false;
        }
        if (mLastFirstVisibleItem > firstVisibleItem && !mShow) {
          mShow = true;
        }

        mLastFirstVisibleItem = firstVisibleItem;
      }
    });
  }

  private void listenToShareBtn(Context context) {
    m2.c shareObserver = new m2.c(button -> shareEvent(context, (YButton) button), k2.b_2.e, k2.b_2.c);
    this.t_bar
        .iconLbl3
        .onClick()

        .l(shareObserver);
    disposables.add(shareObserver);
  }

  /**
   * The card's subject emits the chosen status. The chain then runs showStatusConfirm,
   * updateEventStatus, createStatusParcel with the current user, loadEventForStatus and
   * sendStatusMessage, and onStatusSaved finishes it.
   */
  private void listenToStatusButtons(final Long eventId) {
    f2.b_2 statusChanges = this.cardPath
        .getSubject()

        .i(e2.c.a())
        .c(status -> showStatusConfirm((Byte) status))
        .i(t2.e_2.b)
        .c(clickType -> updateEventStatus((PopUp.ClickType) clickType))
        .r(Registry.getInstance().resolve(UserService.class).getSubject(),
            (status, user) -> createStatusParcel((Byte) status, (User) user))
        .c(parcel -> loadEventForStatus(eventId, (RxParcel) parcel))
        .c(parcel -> sendStatusMessage((RxParcel) parcel))
        .i(e2.c.a());
    m2.c statusObserver = new m_2(statusChanges, parcel -> onStatusSaved((RxParcel) parcel), k2.b_2.d).j();
    disposables.add(statusObserver);
  }

  /**
   * The Uri is attached both as ClipData and as a stream extra. Apps are resolved on the chooser
   * intent with MATCH_DEFAULT_ONLY. With none found the action falls back to ACTION_SEND. Each
   * resolved package is granted read and write access to the Uri before the chooser starts.
   */
  private void openPdfUri(Context context, Uri uri, String filename) {
    Intent intent = new Intent();

    intent.setClipData(ClipData.newRawUri("GG_Pdf_Export", uri));
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType("application/pdf");
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    Intent chooser = Intent.createChooser(intent, filename);
    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

    if (resInfoList.size() == 0) {
      // no pdf reader: fall back to sending the file
      intent.setAction(Intent.ACTION_SEND);
    }
    else {
      Log.d(TAG, "there is pdf reader");
      intent.setData(uri);
    }

    // grant uri access to every app that can handle the chooser
    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      navigator.controller.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    context.startActivity(chooser);
  }

  /**
   * cardPath is filled by buildEventCard. When that has not run before attaching, the title is
   * null, so the fallback title is used and the summary text stays unset. A new info observer is
   * subscribed on the title bar's right button on each attach.
   */
  @Override
  public void onAttachToNavigator(Navigator navigator) {
    super.onAttachToNavigator(navigator);

    String title = this.cardPath.title;
    if (title != null && !title.isEmpty()) {
      navigator.titleBar.setTitle("Termin: " + this.cardPath.title);
      String summary = generateEventSummary(cardPath.childNames, cardPath.start, cardPath.end, cardPath.event_type,
          cardPath.person, cardPath.statusBarRequired, cardPath.status, cardPath.deleted, cardPath.repeated,
          cardPath.frequency, cardPath.interval, cardPath.until, cardPath.allDay);
      eventSummaryTv.setText(summary);
    } else {
      navigator.titleBar.setTitle(i18n("Termin Info"));
    }

    navigator.titleBar.setRightButtonVisible(true);

    final YLayout infoLo = new YLayout(getContext());
    infoLo.configure(self -> styleInfoPanel((YLayout) self));
    infoLo.applyStyles("flyout.header");

    final YTextView infoContent = new YTextView(getContext());
    infoContent.setText(i18n("event_info_text"));
    infoContent.applyStyles("label");
    infoLo.appendChild(infoContent);

    FlyOut flyOut = new FlyOut(FlyOutType.message, "", infoLo);

    m2.c infoObserver = new m2.c(button -> showInfoFlyOut(flyOut, (YButton) button), k2.b_2.e, k2.b_2.c);
    navigator.titleBar.rightButton
        .onClick()
        .l(infoObserver);
    disposables.add(infoObserver);

    chatDelegate.setNavigator(navigator);
  }
}
