/*
 * Handles Firebase Cloud Messaging callbacks: a received push's string data becomes a map that
 * processPushMessage routes by "type" to a message or an event pipeline. Each pipeline carries one
 * RxParcel through four steps: look up the local record by server id in the greenDAO database,
 * refresh from the backend and look up again if it is missing, check the user from UserService and
 * go on only if registered, then show the push in the current RootController. What is shown
 * depends on the app state and on whether that record is already on screen; if it is, an
 * "updated_messages" or "updated_events" parcel goes to AppService instead. New tokens are saved
 * in shared preferences and passed to AppService.
 */
package de.elbetec.gg.common.services.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.elbetec.gg.MyApplication;
import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.ChatView;
import de.elbetec.gg.home.slides.SingleChatView;
import de.elbetec.gg.home.slides.chat.ChatWithPartnerController;
import de.elbetec.gg.home.slides.event.EventController;
import de.elbetec.gg.home.slides.event.EventView;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.utils.ListHelper;

import f2.b_2;
import f2.c;

import java.lang.ref.Reference;
import java.util.Map;

import n2.H_2;
import n2.m_2;
import n2.n_2;

import t2.e_2;

import org.greenrobot.greendao.query.QueryBuilder;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "push:";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.h.getString("from");

        // collect the data payload once, skipping the reserved keys
        if(remoteMessage.k == null) {
            i.b_2 data = new i.b_2();
            BaseBundle bundle = remoteMessage.h;
            // Only String values are kept, and keys starting with google. or gcm. are left out
            // along with from, message_type and collapse_key; for example, type=message, id=42 and
            // a gcm.-prefixed key yield a map holding just type and id.
            for(String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if(value instanceof String) {
                    String text = (String) value;
                    if(!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, text);
                    }
                }
            }
            // Stored on the message, so a later pass skips the rebuild.
            remoteMessage.k = data;
        }

        // Every push delivered through this callback is processed as FOREGROUND.
        processPushMessage(remoteMessage.k, GGConstants.AppState.FOREGROUND);

    }

    @Override
    public void onDeletedMessages() {
        // Only logs; no sync is started here.
        Log.d("push:", "on delete, must perform full server sync");
    }

    @Override
    public void onNewToken(String token) {
        Log.d("push:", "got new token: " + token);

        // Clearing "push_token_sent" marks the new token as not yet sent; the "push_token" parcel
        // then hands it to AppService. The token is kept, so MainController sends it once a user
        // is registered if it went out before.
        Filesystem.getSharedPreferences().edit().remove("push_token_sent").putString("push_token", token).apply();

        UserService userService = Registry.getInstance().resolve(UserService.class);

        AppService appService = Registry.getInstance().resolve(AppService.class);
        // AppService receives the token in a parcel named "push_token" with a "token" meta.
        appService.send(new RxParcel("push_token").setMeta("token", token));


    }

    /**
     * A missing or unknown "type" is ignored. "id" must hold a decimal number because
     * Long.parseLong throws NumberFormatException for null or other text: "17" gives 17, while
     * "abc" throws. "alert" may be null and serves only as fallback display text.
     */
    public void processPushMessage(Map<String, String> data, GGConstants.AppState appState) {

        Log.d(TAG, "FCM message recieved with data: " + data);

        String pushText = data.get("alert");
        Log.d(TAG, "app state: " + appState);

        if(data.containsKey("type")) {
            String type = data.get("type");

            if(type.equals("message")) {
                // message push
                String id = data.get("id");
                b_2 step = processMessagePush(Long.parseLong(id), pushText, appState);
                // The pipeline is started here and no handle is kept; its outcome is shown by
                // displayMessagePush, not returned.
                new H_2(step).o(e_2.b).j();
            } else if(type.equals("event")) {
                // event push
                String id = data.get("id");
                b_2 step = processEventPush(Long.parseLong(id), pushText, appState);
                new H_2(step).o(e_2.b).j();
            }
        }

    }

    /**
     * Seeds messageId, pushText and appState; later steps add "message" and "user", and
     * displayMessagePush reads all of them.
     */
    private b_2 processMessagePush(Long messageId, String pushText, GGConstants.AppState appState) {
        return new m_2(
                b_2.g(
                    new RxParcel("processing")
                        .setMeta("messageId", messageId)
                        .setMeta("pushText", pushText)
                        .setMeta("appState", appState)
                )
                    .c(parcel -> loadMessageFromParcel((RxParcel) parcel)) // load local message
                    .c(parcel -> fetchMissingMessageStep((RxParcel) parcel)) // check for missing message, if local message is not present, try to reload it from server
                    .c(parcel -> awaitUserForMessage((RxParcel) parcel)) // check if i am registered for this message, otherwise stop
                    .i(e2.c.a()),
                parcel -> displayMessagePush((RxParcel) parcel),
                k2.b_2.d);

    }

    /**
     * Looks up the message by the server id stored under "messageId".
     */
    private c loadMessageFromParcel(RxParcel parcel) {
        return loadLocalMessage((Long) parcel.gettMeta("messageId"), parcel);
    }

    /**
     * A missing "message" meta means the local lookup found nothing. Only then is a backend
     * refresh run, after which the lookup repeats with the parcel's messageId rather than with the
     * value the refresh yields.
     */
    private c fetchMissingMessageStep(RxParcel parcel) {
        if(parcel.getMeta("message") == null) {
            Log.d("push:", "push: local message not found, get it from server");
            BackendService backendService = Registry.getInstance().resolve(BackendService.class);
            b_2 step = backendService.refreshMessagesRX();
            return new n2.f_2(step).c(refreshed -> loadLocalMessageById(parcel, (Long) refreshed));
        } else {
            return b_2.g(parcel);
        }
    }

    /**
     * Registered users are stored under "user", which displayMessagePush needs to choose a partner
     * chat; for anyone else n_2.h is returned instead of the parcel.
     */
    public static c ifUserRegisteredForMessage(RxParcel parcel, User user) {
        if(user.isRegistered()) {
            parcel.setMeta("user", user);
            return b_2.g(parcel);
        } else {
            return n_2.h;
        }
    }

    /**
     * The user delivered by UserService's subject decides whether the parcel goes on.
     */
    private static c awaitUserForMessage(RxParcel parcel) {
        UserService userService = Registry.getInstance().resolve(UserService.class);
        return userService.getSubject().c(user -> ifUserRegisteredForMessage(parcel, (User) user));
    }

    /**
     * Same check as awaitUserForMessage, used by the event pipeline.
     */
    private static c awaitUserForEvent(RxParcel parcel) {

        UserService us = Registry.getInstance().resolve(UserService.class);

        return us.getSubject().c(user -> ifUserRegisteredForEvent(parcel, (User) user));
    }

    private static void cancelDialogAction(DialogInterface dialog, int which) {
        dialog.cancel();
    }


    /**
     * Opens EventController with the message's eventId as the "id" extra, then closes the dialog;
     * used by the event-message dialog.
     */
    private static void openMessageAndCancel(RootController controller, Message message, DialogInterface dialog, int which) {
        Intent i = new Intent(controller, EventController.class);
        i.putExtra("id", message.eventId);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        controller.startActivity(i);
        dialog.cancel();
    }

    /**
     * True when the partner's id matches the message's partner field; used to find which chat to
     * open.
     */
    public static boolean isPartnerMessage(Message message, Partner partner1) {
        return partner1.id == message.partner;
    }

    /**
     * With FOREGROUND it refreshes the chat already open or else offers a dialog or popup; with
     * any other state it navigates straight to the event or partner chat. A null appState shows
     * nothing.
     */
    private static void displayMessagePush(RxParcel parcel) {


        GGConstants.AppState appState = parcel.gettMeta("appState");

        if(appState != null) {
            if(appState == GGConstants.AppState.FOREGROUND) {
                try {
                    // The current RootController comes from a weak reference held by the
                    // application. Any exception in this branch is logged, and the push is then
                    // not shown.
                    MyApplication app = (MyApplication) CommonUtils.getApplicationUsingReflection();
                    Reference<RootController> weakRef = app.currentController;
                    if(weakRef != null) {
                        RootController rootController = weakRef.get();

                        Message message = parcel.gettMeta("message");
                        if(message != null) {

                            // A non-null eventId marks a message in an event chat; otherwise it is
                            // a partner chat message.
                            if(message.eventId != null) {

                                Log.d("push:", "push: event message, app is open");
                                NavigatorContentView contentView = rootController.navigator.content;

                                // If that event is the one on screen, only a refresh signal is
                                // sent instead of a dialog.
                                if(contentView instanceof EventView && ((EventView) contentView).eventId.equals(message.eventId)) {
                                    Log.d("push:", "push: current EVENT chat");
                                    AppService appService = Registry.getInstance().resolve(AppService.class);
                                    appService.send(new RxParcel("updated_messages"));
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(rootController);
                                    builder.setTitle(CommonUtils.i18n("new_message_in_event"));
                                    builder.setMessage(CommonUtils.i18n("push_message_template", new String[] {message.text}));
                                    builder.setNegativeButton(CommonUtils.i18n("cancel"), MessagingService::cancelDialogAction);
                                    // The positive button opens the event the message belongs to.
                                    builder.setPositiveButton(CommonUtils.i18n("see_appointment"), (dialog, which) -> openMessageAndCancel(rootController, message, dialog, which));
                                    builder.show();
                                }


                            } else {
                                Log.d("push:", "push: partner message, app is open");
                                NavigatorContentView contentView = rootController.navigator.content;
                                // Same rule for partner chats: an open SingleChatView for this
                                // partner only gets an "updated_messages" refresh.
                                if(contentView instanceof SingleChatView && ((SingleChatView) contentView).partnerId == message.partner) {
                                    Log.d("push:", "push: current chat");
                                    AppService appService = Registry.getInstance().resolve(AppService.class);
                                    appService.send(new RxParcel("updated_messages"));
                                } else {
                                    Log.d("push:", "push: not displayed chat");


                                    String title = CommonUtils.i18n("new_message_in_chat");
                                    String message1 = CommonUtils.i18n("push_message_template", new String[] {message.text});
                                    rootController.navigator.showPopUp(PopUp.alert(title, message1));


                                }
                            }
                        } else {
                            // No local message was found even after the refresh, so the raw push
                            // text is shown.
                            String text = parcel.gettMeta("pushText");
                            rootController.navigator.showPopUp(PopUp.alert("Neue Nachricht", text));
                        }

                    }
                } catch(Exception e) {
                    Log.e("push:", "cannot display message - android context problem");
                }

            } else {
                // app is not in foreground

                Message message = parcel.gettMeta("message");

                // Stays null when the reference is missing or cleared; a failure to reach the
                // application ends the method.
                RootController rootController = null;
                try {
                    MyApplication app = (MyApplication) CommonUtils.getApplicationUsingReflection();
                    Reference<RootController> weakRef = app.currentController;

                    if(weakRef != null) {
                        rootController = weakRef.get();
                    }
                } catch (Exception e) {
                    Log.e("push:", "cannot display message - android context problem #2");
                    return;
                }


                if(rootController != null && message != null) {

                    if(message.eventId != null) {
                        // got event message
                        Log.d("push:", "push: event message, app is closed");
                        // The calendar is placed under the event screen first, so leaving
                        // EventController lands on the calendar.
                        CalendarView calendarView = new CalendarView(rootController);
                        rootController.navigator.replaceContentView(calendarView, false);
                        Intent i = new Intent(rootController, EventController.class);
                        i.putExtra("id", message.eventId);
                        rootController.startActivity(i);

                    } else {
                        // partner message
                        Log.d("push:", "push: partner message, app is closed");
                        // Set by ifUserRegisteredForMessage, which the pipeline passes through
                        // before this point.
                        User user = parcel.gettMeta("user");

                        // With several partners, the chat list goes underneath and the matching
                        // partner's chat opens on top: partners 3 and 5 with message.partner 5
                        // open the chat for 5, and with no match only the list stays. One partner
                        // gets its single chat view directly; with none, nothing changes.
                        if(user.partners.size() > 1) {

                            ChatView chatView = new ChatView(rootController);
                            rootController.navigator.replaceContentView(chatView, false);

                            Partner partner1 = ListHelper.find(user.partners, partner -> isPartnerMessage(message, partner));
                            if(partner1 != null) {
                                Log.d("push:", "push: found partner " + partner1.getFullName());
                                Intent i = new Intent(rootController, ChatWithPartnerController.class);
                                i.putExtra("partnerId", partner1.id);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                rootController.startActivity(i);
                            }
                        } else {
                            Log.d("push:", "push: one partner");
                            if(user.partners.size() > 0) {
                                Partner partner1 = (Partner) user.partners.get(0);
                                if(partner1 != null) {
                                    SingleChatView singleChatView = new SingleChatView(rootController);
                                    singleChatView.partnerId = partner1.id;
                                    rootController.navigator.replaceContentView(singleChatView, false);
                                }
                            }
                        }
                    }

                } else {
                    // With a live controller but no message, the push text is shown; without a
                    // controller nothing is shown.
                    if(rootController != null) {
                        String text = parcel.gettMeta("pushText");
                        rootController.navigator.showPopUp(PopUp.alert("Neue Nachricht", text));
                    }
                }

            }
        }

    }

    private c loadLocalMessageById(RxParcel p, Long id) {
        return loadLocalMessage((Long) p.gettMeta("messageId"), p);
    }

    /**
     * Runs loadLocalMessageMeta with the given server id against p, which gains a "message" meta
     * only if a row exists.
     */
    private b_2 loadLocalMessage(Long id, RxParcel p) {
        return new m_2(b_2.g(p), parcel -> loadLocalMessageMeta(id, (RxParcel) parcel), k2.b_2.d);
    }



    /**
     * Same four-step shape as processMessagePush, keyed by "eventId" and filling "event" instead
     * of "message".
     */
    private b_2 processEventPush(Long eventId, String pushText, GGConstants.AppState appState) {
        return new m_2(
                b_2.g(
                    new RxParcel("processing")
                        .setMeta("eventId", eventId)
                        .setMeta("pushText", pushText)
                        .setMeta("appState", appState)
                )
                    .c(parcel -> loadEventForPushStep((RxParcel) parcel)) // load event if present, otherwise null
                    .c(parcel -> fetchMissingEventStep((RxParcel) parcel)) // if local event is not present, try to reload it from server
                    .c(parcel -> awaitUserForEvent((RxParcel) parcel)) // check if i am registered for this event, otherwise stop
                    .i(e2.c.a()),
                parcel -> displayEventPush((RxParcel) parcel),
                k2.b_2.d);

    }

    private c loadEventForPushStep(RxParcel parcel) {
        return loadLocalEvent((Long) parcel.gettMeta("eventId"), parcel);
    }

    /**
     * Mirrors fetchMissingMessageStep: refreshEventsRX runs only when no local event was found,
     * and then the lookup repeats with the parcel's eventId.
     */
    private c fetchMissingEventStep(RxParcel parcel) {
        if(parcel.getMeta("event") == null) {
            Log.d("push:", "push: local event not found, get it from server");
            BackendService backendService = Registry.getInstance().resolve(BackendService.class);
            b_2 step = backendService.refreshEventsRX();
            return new n2.f_2(step).c(refreshed -> loadLocalEventById(parcel, (Long) refreshed));
        } else {
            return b_2.g(parcel);
        }
    }

    /**
     * Twin of ifUserRegisteredForMessage; displayEventPush does not read the stored "user".
     */
    public static c ifUserRegisteredForEvent(RxParcel parcel, User user) {
        if(user.isRegistered()) {
            parcel.setMeta("user", user);
            return b_2.g(parcel);
        } else {
            return n_2.h;
        }
    }

    private b_2 loadLocalEvent(Long id, RxParcel p) {
        return new m_2(b_2.g(p), parcel -> loadLocalEventMeta(id, (RxParcel) parcel), k2.b_2.d);
    }

    private c loadLocalEventById(RxParcel p, Long id) {
        return loadLocalEvent((Long) p.gettMeta("eventId"), p);
    }

    private static void dismissDialogAction(DialogInterface dialog, int which) {
        dialog.cancel();
    }


    /**
     * Opens EventController with the event's local id, then closes the dialog.
     */
    private static void openEventAndCancel(RootController controller, Event event, DialogInterface dialog, int which) {
        Intent i = new Intent(controller, EventController.class);
        i.putExtra("id", event.id);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        controller.startActivity(i);
        dialog.cancel();
    }

    /**
     * Unlike displayMessagePush there is no try block, and nothing is shown unless appState and a
     * live controller both exist. Cases: FOREGROUND with the event on screen sends
     * "updated_events"; FOREGROUND elsewhere shows a dialog with the push text; no event in any
     * state shows a "Termin" popup; any other state with an event opens the calendar and then the
     * event.
     */
    private static void displayEventPush(RxParcel parcel) {

        GGConstants.AppState appState = parcel.gettMeta("appState");

        MyApplication application = (MyApplication) CommonUtils.getApplicationUsingReflection();
        Reference<RootController> rootControllerWeakReference = application.currentController;

        RootController controller = rootControllerWeakReference != null ? rootControllerWeakReference.get() : null;

        if(appState != null && controller != null) {

            Event event = parcel.gettMeta("event");

            if(appState == GGConstants.AppState.FOREGROUND) {
                if(event != null) {
                    Log.d("push:", "push: got event, app is open");
                    // open in popup
                    NavigatorContentView contentView = controller.navigator.content;

                    // Compared against the event's local id, not its serverId.
                    if(contentView instanceof EventView && ((EventView) contentView).eventId.equals(event.id)) {
                        AppService appService = Registry.getInstance().resolve(AppService.class);
                        appService.send(new RxParcel("updated_events"));
                    } else {
                        String text = parcel.gettMeta("pushText");

                        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
                        builder.setTitle(CommonUtils.i18n("appointment"));
                        builder.setMessage(text);
                        builder.setNegativeButton(CommonUtils.i18n("cancel"), MessagingService::dismissDialogAction);
                        builder.setPositiveButton(CommonUtils.i18n("see_appointment"), (dialog, which) -> openEventAndCancel(controller, event, dialog, which));

                        builder.show();
                    }
                } else {
                    // no event found, but user, show original message
                    Log.d("push:", "push: no event, app is open, show original message");
                    String text = parcel.gettMeta("pushText");

                    controller.navigator.showPopUp(PopUp.alert("Termin", text));
                }
            } else {
                // app appState is closed
                if(event != null) {
                    // event found, user found, start activity for event
                    Log.d("push:", "push: goto event controller, event id " + event.serverId);
                    CalendarView calendarView = new CalendarView(controller);
                    controller.navigator.replaceContentView(calendarView, false);
                    Intent i = new Intent(controller, EventController.class);
                    // The intent carries the local id, while the database lookup used the server
                    // id.
                    i.putExtra("id", event.id);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    controller.startActivity(i);
                } else {
                    // user presence, but event not found, cannot serve push
                    Log.d("push:", "push: no event, app is closed, show original message");
                    String text = parcel.gettMeta("pushText");

                    controller.navigator.showPopUp(PopUp.alert("Termin", text));
                }
            }
        }
    }

    /**
     * Matches a message whose ServerId equals the push id and that is not marked deleted; limit(1)
     * keeps unique() to at most one row, so it returns that row or null.
     */
    private static void loadLocalMessageMeta(Long serverId, RxParcel parcel) {
        DatabaseService databaseService = Registry.getInstance().resolve(DatabaseService.class);

        QueryBuilder qb = databaseService.getDefSession().getMessageDao().queryBuilder();
        qb.where(MessageDao.Properties.ServerId.eq(serverId), MessageDao.Properties.Deleted.eq(false));
        qb.limit(1);
        Message message = (Message) qb.unique();
        if(message != null) {
            // Left unset when absent, which fetchMissingMessageStep treats as the signal to
            // refresh from the server.
            parcel.setMeta("message", message);
        }
    }

    /**
     * Same query for events: a non-deleted event with that ServerId, stored under "event" only
     * when found.
     */
    private static void loadLocalEventMeta(Long serverId, RxParcel parcel) {
        DatabaseService databaseService = Registry.getInstance().resolve(DatabaseService.class);

        QueryBuilder qb = databaseService.getDefSession().getEventDao().queryBuilder();
        qb.where(EventDao.Properties.ServerId.eq(serverId), EventDao.Properties.Deleted.eq(false));
        qb.limit(1);
        Event event = (Event) qb.unique();
        if(event != null) {
            parcel.setMeta("event", event);
        }
    }
}
