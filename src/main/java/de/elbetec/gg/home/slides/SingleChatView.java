/*
 * Shows one chat with a partner: a top bar with refresh and export buttons, a list of messages and
 * an input panel for text and file attachments. Messages come from the local MessageDao for
 * partnerId, and every reload runs through one chain: numbers pushed into trigger, or
 * "updated_messages" app events, are paired with the last user, loadMessages queries the database
 * and updatePaths replaces the adapter items. Sending a text or picking a file saves a Message
 * locally, asks BackendService to sync, then pushes into trigger so the list reloads. applyUser
 * decides isChatEnabled, which gates sending and file actions. Export writes a PDF through
 * chatDelegate, and openExportedFile hands it to a viewer; the subscriptions made here are added
 * to disposables.
 */
package de.elbetec.gg.home.slides;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.ImageZoomController;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.slides.chat.ChatDelegate;
import de.elbetec.gg.home.slides.chat.ChatPath;
import de.elbetec.gg.home.slides.chat.DurationExportController;
import de.elbetec.gg.home.slides.chat.GetFileActionsView;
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
import de.elbetec.gg.utils.ExportDateHolder;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.list.ListAdapter;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;
import de.elbetec.libs.utils.UtilsOS;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import u2.d_2;

public class SingleChatView extends NavigatorContentView {

    /**
     * Id of the chat partner. Every query, every saved Message and the isSamePartner and
     * isChildOfPartner checks use it; setState restores it and falls back to -1.
     */
    public long partnerId;
    private static final String TAG = "chat:";
    private final TopButtonBar t_bar;
    private final ListView listView;
    private final EditText textField;
    /**
     * Handles photo permission, gallery picks, content picking and PDF export. It gets its
     * navigator in onAttachToNavigator and its userId in applyUser.
     */
    private final ChatDelegate chatDelegate = new ChatDelegate();
    /**
     * Date range chosen in DurationExportController; it is filled only in onActivityResult and
     * then read by the range export.
     */
    private Date exportFromDate;
    private Date exportToDate;

    // Permission result constant
    private static final int REQUEST_STORAGE_PERMISSIONS = 103;
    /**
     * Request code for the date range picker; onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_CODE_DURATION_EXPORT = 101;

    /**
     * Holds one ChatPath per message. updatePaths replaces all items, and the click handlers cast
     * the item at a position back to ChatPath.
     */
    private final ListAdapter adapter = new ListAdapter();
    private String partnerName;
    /**
     * Starts as true and is recomputed by applyUser; sendMessage, showFileActions and
     * triggerRefresh check it.
     */
    private boolean isChatEnabled = true;

    /**
     * Receives reload numbers through k: 0 from triggerRefresh, 22 after a send, 33 after a saved
     * file and 66 after a server refresh. In this class, createTriggerParcel is the only place
     * that reads such a number, and it only logs it.
     */
    private final d_2 trigger = new d_2();
    private List<Message> cachedMessages = new ArrayList<>();

    public SingleChatView(Context context) {
        super(context);

        setFlex(1);

        Log.d(TAG, "SingleChatView create");

        t_bar = new TopButtonBar(context);
        t_bar.setIcon(1, "icon_refresh", "");
        t_bar.setIcon(4, "icon_save", "");
        // An elevation of 8 draws the bar's shadow over the list below it.
        t_bar.view.setElevation(8);
        appendChild(t_bar);

        // Refresh click: the chain is given showBusy and the static refreshMessages, and its
        // observer passes the resulting count to onCleanRefresh, which clears the busy state and
        // pushes a reload.
        f2.b_2 refreshBtn = this.t_bar.iconLbl1.onClick();
        f2.b_2 refreshed = new n2.m_2<>(refreshBtn, this::showBusy, k2.b_2.d)
                .i(t2.e_2.b)
                .c(SingleChatView::refreshMessages)
                .i(e2.c.a());
        m2.c refreshObserver = new m2.c<>(this::onCleanRefresh, k2.b_2.e, k2.b_2.c);
        refreshed.l(refreshObserver);
        disposables.add(refreshObserver);

        this.listView = new ListView(this.getContext());
        this.listView.setDividerHeight(0);
        this.listView.setDivider(null);
        this.listView.setCacheColorHint(0);
        this.listView.setSelector(new StateListDrawable());
        // Stacking from the bottom with normal transcript mode keeps the newest messages at the
        // bottom and follows new ones while the list is already scrolled to the end. No divider
        // and an empty StateListDrawable selector leave only the cells' own look.
        this.listView.setStackFromBottom(true);
        this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        this.listView.setAdapter(this.adapter);

        // A tap opens an image in ImageZoomController or a PDF in another app; see openAttachment.
        this.listView.setOnItemClickListener((parent, view, position, id) ->
                openAttachment(context, parent, view, position, id));
        
        // A long press offers deletion only for cells of type ChatMyCell that carry a file name.
        // Own text-only messages and partner cells fall through to normal handling.
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ChatPath path = (ChatPath) adapter.getListPath(position);
            
            if (path.type.equals("ChatMyCell") && !path.imageName.isEmpty()) {
                // Create and show confirmation dialog
                var confirmDialog = PopUp.confirm("", CommonUtils.i18n("confirm_delete_file"));
  
                // Subscribe to button clicks
                m2.c deleteObserver = new m2.c<>((PopUp.ClickType type) -> this.deleteMessage(path, type), k2.b_2.e, k2.b_2.c);
                // deleteMessage receives the click type, deletes through the backend and closes
                // the popup; each long press adds one more observer to disposables.
                confirmDialog.okClick().l(deleteObserver);
                disposables.add(deleteObserver);
                
                navigator.showPopUp(confirmDialog);
                return true; // Return true to consume the long click event
            }
            return false; // Return false to allow normal handling for non-file items
        });

        // The list sits in a flex-1 node so it takes all the height left above the input panel.
        YLayout layoutContainer = new YLayout(listView);
        layoutContainer.setFlex(1);

        appendChild(layoutContainer);

        // Input row of photo button, growing text field and send button. FLEX_START keeps both
        // buttons at the top while the field grows up to four lines.
        YLayout panel = new YLayout(context);
        appendChild(panel);

        panel.applyStyles("gray_panel");
        panel.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));
        panel.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        panel.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        panel.setFlexDirection(YogaFlexDirection.ROW);
        panel.setAlignItems(YogaAlign.FLEX_START);

        IconButton selectPictureBtn = new IconButton(context);
        selectPictureBtn.setCaption(CommonUtils.toIcon("icon_photo"));
        selectPictureBtn.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
        panel.appendChild(selectPictureBtn);

        chatDelegate.waitForPhotoPermission();
        
        // Store picked gallery images as file messages
        f2.b_2 photoResult = chatDelegate.waitForGalleryImage();
        // saveFileMessage receives each picked-image parcel, which must carry "user" and "path"
        // meta values.
        f2.b_2 savedPhotos = new n2.m_2<>(photoResult, this::saveFileMessage, k2.b_2.d);
        // showError shows the throwable's localized message in an alert.
        disposables.add(new n2.m_2<>(savedPhotos, k2.b_2.d, this::showError).j());
        
        // One actions view is built here and reused each time the flyout opens, so its subject
        // gets a single observer.
        GetFileActionsView getFileActionsView = new GetFileActionsView(context);
        
        // Subscribe to file actions subject
        m2.c actionObserver = new m2.c<>(this::onActionClicked, k2.b_2.e, k2.b_2.c);
        getFileActionsView.getSubject().l(actionObserver);
        disposables.add(actionObserver);
        
        // Show FlyOut when photo icon is clicked
        m2.c pictureObserver = new m2.c<>((YButton _v) -> showFileActions(getFileActionsView, _v), k2.b_2.e, k2.b_2.c);
        selectPictureBtn.onClick().l(pictureObserver);
        disposables.add(pictureObserver);

        YLayout textFieldWrapper = new YLayout(context);
        panel.appendChild(textFieldWrapper);

        textFieldWrapper.setFlex(1);
        textFieldWrapper.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
        // 38dp is only the starting height; afterTextChanged replaces it once the text changes.
        textFieldWrapper.setMinHeight(LayoutUtils.dp(38));
        textFieldWrapper.applyStyles("text-field.frame");
        textFieldWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        textFieldWrapper.setAlignItems(YogaAlign.STRETCH);

        this.textField = new EditText(this.getContext());
        this.textField.setId(0x18894);
        // Pointing the next focus up and left at the field's own id keeps key navigation in those
        // directions on the field.
        this.textField.setNextFocusUpId(0x18894);
        this.textField.setNextFocusLeftId(0x18894);
        this.textField.setInputType(131073);
        this.textField.setFocusable(true);
        this.textField.setPadding(20, 10, 20, 10);
        this.textField.setHint(CommonUtils.i18n("type_message_here"));

        var textFieldNode = new YLayout(this.textField);
        textFieldNode.applyStyles("text-field.noborder");

        this.textField.addTextChangedListener(new TextWatcher() {
            // Last height that was applied; -1 makes sure the first text change always applies a
            // height.
            private int prevHeight = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The height follows the text up to four lines, plus one extra line of room. With
                // lineHeight 40, one line gives 80, four lines give 200, and seven lines still
                // give 200 because the count is clamped to 4; an empty field reporting 0 lines is
                // raised to 1.
                int lineCount = SingleChatView.this.textField.getLineCount();
                int lineHeight = SingleChatView.this.textField.getLineHeight();
                if (lineCount < 1) {
                    lineCount = 1;
                }
                if (lineCount > 4) {
                    lineCount = 4;
                }
                int newHeight = (lineCount + 1) * lineHeight;
                // Only a changed height triggers navigator.applyToChildren, so typing within the
                // same line count causes no relayout.
                if (newHeight != this.prevHeight) {
                    Log.d("cha:", "setting height to: " + newHeight);
                    textFieldWrapper.setMinHeight(newHeight);
                    SingleChatView.this.navigator.applyToChildren();
                    this.prevHeight = newHeight;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });
        textFieldNode.setFlex(1);
        textFieldWrapper.appendChild(textFieldNode);

        IconButton sendBtn = new IconButton(context);
        sendBtn.setCaption(CommonUtils.toIcon("icon_send"));
        sendBtn.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
        panel.appendChild(sendBtn);
        
        // Send chain: sendMessage validates the trimmed text and wraps it, attachUser adds the
        // last user or marks the parcel ERROR, saveOutgoingMessage stores it, and onSendResult
        // clears the field or shows an error.
        f2.b_2 clickObservable = sendBtn.onClick()
                .c((YButton v) -> sendMessage(context, v))
                .r(Registry.getInstance().resolve(UserService.class).getLastUser(), SingleChatView::attachUser)
                .i(t2.e_2.b);

        f2.b_2 savedMessages = new n2.m_2<>(clickObservable, this::saveOutgoingMessage, k2.b_2.d)
                .i(e2.c.a());
        m2.c sendObserver = new m2.c<>(this::onSendResult, k2.b_2.e, k2.b_2.c);
        savedMessages.l(sendObserver);
        disposables.add(sendObserver);

        f2.b_2 lastUser = Registry.getInstance().resolve(UserService.class).getLastUser()
                .i(e2.c.a());
        // applyUser runs with each last-user value to set the partner name and isChatEnabled.
        // Errors go to ignoreError, and triggerRefresh, handed over as the third handler, pushes
        // the first reload.
        m2.c userObserver = new m2.c<>((User _user) -> applyUser(panel, _user), SingleChatView::ignoreError,
                this::triggerRefresh);
        lastUser.l(userObserver);
        disposables.add(userObserver);

        // Reload the messages on local triggers and on "updated_messages" app events
        f2.b_2 localTriggers = this.trigger.i(t2.e_2.b);
        // App events pass only when isUpdatedMessages matches, and each one becomes the number 55
        // through getTriggerNumber.
        f2.b_2 appUpdates = new n2.k_2<>(
                new n2.p_2<>(Registry.getInstance().resolve(AppService.class).subject,
                        SingleChatView::isUpdatedMessages, 0),
                SingleChatView::getTriggerNumber, 1);
        // Both sources are paired with the last user by createTriggerParcel. loadMessages then
        // fills that parcel with messages, and updatePaths shows them.
        f2.b_2 triggered = f2.b_2.h(localTriggers, appUpdates)
                .r(Registry.getInstance().resolve(UserService.class).getLastUser(), SingleChatView::createTriggerParcel);
        f2.b_2 loadedMessages = new n2.k_2<>(triggered, this::loadMessages, 1)
                .i(e2.c.a());
        disposables.add(new n2.m_2<>(loadedMessages, this::updatePaths, k2.b_2.d).j());

        // The count is computed only for the debug log below. The flag is checked once outside and
        // again inside the synchronized block, and every path that does not break out of the block
        // leaves the count at 0.
        int disposableCount;
        g2.a_2 composite = this.disposables;
        countDisposables: {
            if (!composite.k) {
                synchronized (composite) {
                    if (!composite.k) {
                        p2.f_2 resources = composite.h;
                        disposableCount = resources != null ? resources.b : 0;
                        break countDisposables;
                    }
                }
            }
            disposableCount = 0;
        }

        StringBuilder countMessage = new StringBuilder();
        countMessage.append("app: got disposables: ");
        countMessage.append(disposableCount);
        Log.d(TAG, countMessage.toString());
        
        listenToExportBtn(context);
    }

    /**
     * Forwards the chosen action string and the current navigator to chatDelegate.pickContent.
     */
    void onActionClicked(String action) {
        Log.d(TAG, "clicked action " + action);
        this.chatDelegate.pickContent(action, this.navigator);
    }
    
    /**
     * With chat disabled no flyout opens; the chat_not_enabled error popup is shown instead.
     */
    public void showFileActions(GetFileActionsView view, YButton anchor) {
        if (isChatEnabled) {
            var flyOut = new FlyOut(FlyOutType.form, "", view);
            navigator.showFlyOut(flyOut);
        } else {
            Logger.LogUtils.showErrorPopUp("chat_not_enabled", null, navigator);
        }
    }

    /**
     * Export flow: confirmExport shows a confirm popup and lets the button pass only on ok.
     * checkStoragePermission may stop the flow for missing permissions, or else shows the busy
     * popup. exportChatFile writes a PDF of the newest 300 messages, openExportedFile opens it,
     * and errors reach showExportErrorPopUp.
     */
    private void listenToExportBtn(Context context) {
        f2.b_2 exportClicks = t_bar.iconLblplus.onClick()
            .c(this::confirmExport)
            .c((YButton v) -> checkStoragePermission(context, v))
            .i(t2.e_2.b);
        f2.b_2 exportedFiles = new n2.k_2<>(exportClicks, (Boolean b) -> exportChatFile(context, b), 1)
            .i(e2.c.a());
        m2.c exportObserver = new m2.c<>(this::openExportedFile, this::showExportErrorPopUp, k2.b_2.c);
        exportedFiles.l(exportObserver);
        disposables.add(exportObserver);
    }

    /**
     * Layout for the info flyout header: moved down 2dp, with 15dp padding at the sides and top
     * and 30dp at the bottom.
     */
    static void styleHeader(YLayout layout) {
        layout.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
        layout.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
        layout.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10*3));
    }

    /**
     * The title is set here only when partnerName is already known, for example after setState;
     * otherwise applyUser sets it later. The right title button opens a message flyout with
     * chat_info_text, and each attach adds another subscription for it to disposables.
     */
    @Override
    public void onAttachToNavigator(Navigator navigator) {
        super.onAttachToNavigator(navigator);

        if (this.partnerName != null) {
            navigator.titleBar.setTitle(CommonUtils.i18n("chat_with_partner", new String[]{this.partnerName}));
        }
        navigator.titleBar.setRightButtonVisible(true);
        
        YLayout headerNode = new YLayout(this.getContext());
        headerNode.configure(SingleChatView::styleHeader);
        headerNode.applyStyles("flyout.header");

        YTextView labelNode = new YTextView(this.getContext());
        labelNode.setText(CommonUtils.i18n("chat_info_text"));
        labelNode.applyStyles("label");
        headerNode.appendChild(labelNode);

        FlyOut flyOut = new FlyOut(FlyOutType.message, "", headerNode);
        f2.b_2 rightButtonClick = navigator.titleBar.rightButton.onClick();
        m2.c showFlyOut = new m2.c<>((YButton button) -> showFlyOut(flyOut, button), k2.b_2.e, k2.b_2.c);
        rightButtonClick.l(showFlyOut);
        this.disposables.add(showFlyOut);

        this.chatDelegate.setNavigator(navigator);
    }

    public void showFlyOut(FlyOut flyOut, YButton button) {
        this.navigator.showFlyOut(flyOut);
    }

    /**
     * Both bounds are inclusive, so a message dated exactly at toDate is exported. It uses the
     * same partner, deleted and EventId filters as loadMessages but sorts by date only.
     */
    private List<Message> fetchMessagesForDateRange(Date fromDate, Date toDate) {
        QueryBuilder queryBuilder = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder();
        queryBuilder.where(
            new WhereCondition.PropertyCondition(MessageDao.Properties.Date, ">=?", fromDate),
            new WhereCondition.PropertyCondition(MessageDao.Properties.Date,"<=?", toDate),
            MessageDao.Properties.Partner.eq(this.partnerId),
            MessageDao.Properties.Deleted.eq(false), MessageDao.Properties.EventId.isNull()
        );
        queryBuilder.orderAsc(MessageDao.Properties.Date);
        return queryBuilder.list();
    }
    
    /**
     * Returns the newest count messages, still in ascending order. With 350 matches and count 300,
     * the first 50 are skipped; with 120 matches nothing is skipped. The whole result is loaded
     * before it is trimmed.
     */
    private List<Message> fetchLastNMessages(int count) {
        QueryBuilder queryBuilder = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder();
        // Same filter as loadMessages: this partner, not deleted, and no EventId.
        queryBuilder.where(
            MessageDao.Properties.Partner.eq(this.partnerId),
            MessageDao.Properties.Deleted.eq(false), MessageDao.Properties.EventId.isNull());
        queryBuilder.orderAsc(MessageDao.Properties.Date);
        queryBuilder.orderAsc(MessageDao.Properties.ServerId);
        List<Message> query = queryBuilder.list();
        return query.stream().skip(Math.max(0, query.size() - count)).collect(Collectors.toList());
    }

    /**
     * Shows the export confirm popup. The returned stream sends each popup click to
     * handleExportChoice, so the button reaches checkStoragePermission only after ok.
     */
    f2.c confirmExport(YButton btn) {
        var popUp = new PopUp(PopUp.Type.confirm, CommonUtils.i18n("export_chat"), CommonUtils.i18n("export_chat_message"), false, false, "", "");
        navigator.showPopUp(popUp);
        return popUp.subject.c((PopUp.ClickType type) -> handleExportChoice(btn, type));
    }

    /**
     * Closes the popup for every choice first. On ok the button is passed on. On calendar
     * DurationExportController is started, and its result arrives in onActivityResult. That
     * choice, like any other, returns n2.n_2.h instead of the button.
     */
    public f2.c handleExportChoice(YButton btn, PopUp.ClickType type) {
        navigator.closePopUp();
        if (type == PopUp.ClickType.ok) {
            return f2.b_2.g(btn);
        }
        if (type == PopUp.ClickType.calendar) {
            startDurationExportController();
        }
        return n2.n_2.h;
    }

    /**
     * The permission check runs only below Android R (API 30); from R on the flow goes straight to
     * the busy popup. If either storage permission is not PERMISSION_GRANTED, a toast and a dialog
     * explain this in hard-coded German text. The "Fortfahren" button passes both permissions with
     * REQUEST_STORAGE_PERMISSIONS to l.d_2.c, and this export attempt ends, so the user has to tap
     * export again.
     */
    f2.c checkStoragePermission(Context context, YButton btn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (m.f_2.a(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    m.f_2.a(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Sie müssen diesen Zugang erst zulassen, dann versuchen Sie es bitte erneut", Toast.LENGTH_LONG).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Erforderliche Erlaubnis");
                builder.setMessage("Die App hat keine Erlaubnis zum Schreiben und Lesen von Dateien auf Ihrem Handy. Die App muss eine PDF-Datei auf Ihrem Handy erstellen (schreiben) und dann sie öffnen (lesen). Bitte geben Sie zuerst diesen Zugriff frei und versuchen Sie es später erneut, Chats zu exportieren.");
                builder.setNegativeButton(CommonUtils.i18n("cancel"), (dialog, which) -> dismissDialog(dialog, which));
                builder.setPositiveButton("Fortfahren", (dialog, which) -> {
                    l.d_2.c(navigator.controller, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
                    dialog.cancel();
                });
                builder.show();
                return n2.n_2.h;
            }
        }
        // This busy popup stays until openExportedFile closes it.
        navigator.showPopUp(PopUp.busy(CommonUtils.i18n("exporting_chat"), CommonUtils.i18n("wait_message_chat_export")));
        return f2.b_2.g(Boolean.TRUE);
    }
    
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Always exports the newest 300 messages; the Boolean is not consulted. The file name carries
     * the current time in milliseconds, so repeated exports get distinct names.
     */
    File exportChatFile(Context context, Boolean btn) {
        var max = 300;
        List<Message> list = fetchLastNMessages(max);
        long now = new Date().getTime();
        String fileName = "gg_chat_export_" + now + ".pdf";

        return this.chatDelegate.exportPDF(list, this.partnerId, fileName, "Chat mit " + this.partnerName, this.partnerName, context);
    }
    
    /**
     * Closes the busy popup first, then offers the PDF in a chooser with read permission granted
     * on the uri. A null file leads to the exporting_pdf_failed popup, and a chooser that cannot
     * start leads to a toast.
     */
    void openExportedFile(File file) {
        this.navigator.closePopUp();
        if (file != null) {
            Uri uri = FileProvider.d(this.getContext(), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                Intent chooser = Intent.createChooser(intent, "PDF-Datei öffnen mit...");
                this.getContext().startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.getContext(), "Keine App zum Anzeigen von PDF-Dateien.", Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.LogUtils.showErrorPopUp("exporting_pdf_failed", "", navigator);
        }
    }
    
    /**
     * Shows the exception's message when it has one, otherwise the localized
     * exporting_pdf_failed_android text.
     */
    void showExportErrorPopUp(Throwable error) {
        PopUp popUp;
        if (error.getMessage() != null) {
            popUp = PopUp.alert("Chat Export Error", error.getMessage());
        } else {
            popUp = PopUp.alert("Chat Export Error", CommonUtils.i18n("exporting_pdf_failed_android"));
        }
        this.navigator.showPopUp(popUp);
    }
    
    /**
     * Marks the top bar as busy; onCleanRefresh clears it.
     */
    void showBusy(YButton button) {
        this.t_bar.setBusy(true);
    }

    /**
     * Calls refreshMessagesRX with true and wraps the result for the refresh chain; the count that
     * reaches onCleanRefresh is logged there.
     */
    static f2.c refreshMessages(YButton button) {
        f2.b_2 refreshResult = Registry.getInstance().resolve(BackendService.class).refreshMessagesRX(true);
        return new n2.f_2(refreshResult);
    }

    /**
     * Checks run in this order: network, chat enabled, non-empty trimmed text, at most 1006
     * characters. The first failing check shows its popup and returns n2.n_2.h instead of a
     * parcel. Text of only spaces counts as empty, and 1007 characters after trimming gets
     * chat_text_too_long_error. Valid text becomes a "tosave" parcel with the meta value message.
     */
    f2.c sendMessage(Context context, YButton btn) {
        if (!UtilsOS.isNetworkAvailable(context)) {
            Logger.LogUtils.showErrorPopUp("no_internet_error", null, navigator);
            return n2.n_2.h;
        }
        if (!this.isChatEnabled) {
            Logger.LogUtils.showErrorPopUp("chat_not_enabled", null, navigator);
            return n2.n_2.h;
        }
        String message = this.textField.getText().toString().trim();
        if (message.isEmpty()) {
            Logger.LogUtils.showErrorPopUp("chat_no_text_error", null, navigator);
            return n2.n_2.h;
        }
        if (message.length() > 1006) {
            Logger.LogUtils.showErrorPopUp("chat_text_too_long_error", null, navigator);
            return n2.n_2.h;
        }
        return f2.b_2.g(new RxParcel("tosave").setMeta("message", message));
    }
    
    /**
     * A missing user marks the parcel ERROR, so saveOutgoingMessage skips it and onSendResult
     * shows general_chat_error.
     */
    static RxParcel attachUser(RxParcel parcel, User user) {
        if (user != null) {
            parcel.setMeta("user", user);
        } else {
            parcel.type = RxParcel.Type.ERROR;
        }
        return parcel;
    }

    /**
     * Saves the text as a new local Message authored by the user and addressed to partnerId. It
     * then logs a send marker and asks BackendService to sync; ERROR parcels skip all of this.
     */
    void saveOutgoingMessage(RxParcel parcel) {
        if (parcel.type != RxParcel.Type.ERROR) {
            String message = parcel.gettMeta("message");
            Registry registry = Registry.getInstance();
            User user = parcel.gettMeta("user");

            AbstractDao messageDao = registry.resolve(DatabaseService.class).getDefSession().getMessageDao();
            Message messageToSave = new Message();
            messageToSave.text = message;
            messageToSave.author = user.id;

            messageToSave.partner = this.partnerId;
            messageDao.save(messageToSave);

            // Passes the pattern yyyyMMddHHmmss, the ";mt_" marker and the partner id to LogUtils
            // to build the id that is sent to LogService.
            StringBuilder uniqueIdBuilder = new StringBuilder();
            Logger.LogUtils.appendDate("yyyyMMddHHmmss", uniqueIdBuilder, ";mt_");
            String uniqueId = Logger.LogUtils.appendAndBuild(uniqueIdBuilder, this.partnerId, ";;");

            Registry.getInstance().resolve(LogService.class).send(new RxParcel(uniqueId));

            // Call backend service to sync messages
            Registry.getInstance().resolve(BackendService.class).syncMessages();
        }
    }

    /**
     * On success, clears the draft and pushes 22 so the list reloads with the new message.
     */
    void onSendResult(RxParcel result) {
        if (result.type == RxParcel.Type.ERROR) {
            Logger.LogUtils.showErrorPopUp("general_chat_error", null, this.navigator);
        } else {
            this.textField.setText("");
            this.trigger.k(22);
        }
    }
    
    /**
     * Matches a partner of the user by id against partnerId.
     */
    boolean isSamePartner(Partner _p) {
        return _p.id == this.partnerId;
    }

    /**
     * Selects relations whose userId is the chat partner, one per shared child.
     */
    boolean isChildOfPartner(UserToChild _relation) {
        return _relation.userId == this.partnerId;
    }

    /**
     * True for the current user's own relation to the same child as the partner relation.
     */
    private static boolean matchesRelation(final User _user, final UserToChild _relation, UserToChild r2) {
        return r2.userId == _user.id.longValue() && r2.childId == _relation.childId;
    }

    /**
     * Stores the user id in chatDelegate, then looks up the partner among the user's partners to
     * set the name and title and to handle a deleted partner. After that it recomputes
     * isChatEnabled from the relations.
     */
    public void applyUser(YLayout panel, final User _user) {
        this.chatDelegate.userId = _user.id;

        Partner partner = ListHelper.find(_user.partners, this::isSamePartner);
        if (partner != null) {
            this.partnerName = partner.getFullName();
            // A deleted partner hides the whole input panel and shows the deletion date formatted
            // as dd.MM.YYYY in local time. If formatting yields null, the popup uses the text
            // without a date; no popup appears while no navigator is attached.
            if (!partner.deletedAt.isEmpty()) {
                // Partner deleted -> no msg possible/writable
                panel.setDisplay(YogaDisplay.NONE);
                String date = partner.deletedAt;
                Date parseDate = DateHelper.parse(date, GGConstants.jsonFormat, DateHelper.timezone_UTC);
                String formatDate = DateHelper.format(parseDate, "dd.MM.YYYY", Locale.getDefault(), TimeZone.getDefault());

                String alertMsg = formatDate != null
                        ? CommonUtils.i18n("deleted_partner", new String[]{formatDate})
                        : CommonUtils.i18n("deleted_partner");

                if (this.navigator != null) {
                    this.navigator.showPopUp(PopUp.alert(null, alertMsg));
                }
            }

            if (this.navigator != null) {
                this.navigator.titleBar.setTitle(CommonUtils.i18n("chat_with_partner", new String[]{partnerName}));
            }
        }

        // Chat is enabled only if, for every child shared with the partner, both the partner's and
        // the user's relation grant CHATS. For example, the partner grants CHATS for child 7 but
        // the user's relation for child 7 does not, so the result is false. A child without a user
        // relation is skipped, and no relations at all leave it true.
        boolean enabledChat = true;
        List<UserToChild> filteredChildren = ListHelper.findAll(_user.relations, this::isChildOfPartner);

        for (UserToChild relation : filteredChildren) {
            Log.d(TAG, "scv: partner relation: child: " + relation.childId + " user: " + relation.userId + " settings: " + relation.settings);
            UserToChild userRelation = ListHelper.find(_user.relations, userToChild -> matchesRelation(_user, relation, userToChild));
            if (userRelation != null) {
                int userSettings = userRelation.settings;
                Log.d(TAG, "scv: user settings:  " + userSettings);

                enabledChat = enabledChat
                        && PartnerPermission.hasPermission(PartnerPermission.CHATS, relation.settings)
                        && PartnerPermission.hasPermission(PartnerPermission.CHATS, userSettings);
            }
        }

        this.isChatEnabled = enabledChat;
    }
    
    /**
     * Used as the error handler of the last-user lookup, so such errors show nothing.
     */
    static void ignoreError(Throwable throwable) {
    }

    /**
     * Pushes 0 for the first load and warns right away when chat is disabled.
     */
    void triggerRefresh() {
        this.trigger.k(0);

        if (!this.isChatEnabled) {
            Logger.LogUtils.showErrorPopUp("chat_not_enabled", null, this.navigator);
        }
    }

    /**
     * Ends the busy state set by showBusy, logs the count and pushes 66 so the list shows the
     * refreshed data.
     */
    void onCleanRefresh(Long count) {
        this.t_bar.setBusy(false);
        Log.d(TAG, "All messages from clean refresh: " + count);

        this.trigger.k(66);
    }

    /**
     * Only the exact message "updated_messages" triggers a reload.
     */
    static boolean isUpdatedMessages(RxParcel s) {
        return s.message.equals("updated_messages");
    }

    /**
     * Every matching app event maps to the same number, 55, whatever the parcel holds.
     */
    static Integer getTriggerNumber(RxParcel s) {
        return 55;
    }

    /**
     * Logs the trigger number and starts a fresh parcel that carries only the user; loadMessages
     * adds the messages.
     */
    static RxParcel createTriggerParcel(Integer integer, User user) {
        Log.d(TAG, "triggered with number " + integer);
        return new RxParcel("").setMeta("user", user);
    }

    /**
     * Loads every non-deleted message of this partner without an EventId. They are ordered by date
     * and then ServerId, so messages with equal dates keep a fixed order. The full list goes into
     * the parcel under "messages".
     */
    RxParcel loadMessages(RxParcel parcel) {
        QueryBuilder queryBuilder = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao().queryBuilder();
        queryBuilder.where(MessageDao.Properties.Partner.eq(this.partnerId),
                    MessageDao.Properties.Deleted.eq(false), MessageDao.Properties.EventId.isNull());
        queryBuilder.orderAsc(MessageDao.Properties.Date);
        queryBuilder.orderAsc(MessageDao.Properties.ServerId);
        List<Message> query = queryBuilder.list();
        List<Message> allMessages = query;
        
        // Cache the last 300 messages
        this.cachedMessages = query.stream().skip(Math.max(0, query.size() - 300)).collect(Collectors.toList());
        
        parcel.setMeta("messages", allMessages);
        return parcel;
    }

    ListPath createPath(Message message) {
        return ChatPath.createFromMessage(message, partnerId);
    }

    /**
     * Builds one ChatPath per message and replaces all adapter items before notifying the list.
     */
    void updatePaths(RxParcel parcel) {
        List<Message> messages = parcel.gettMeta("messages");
        List<ListPath> list = ListHelper.map(messages, this::createPath);
        Log.d(TAG, "got " + list.size() + " paths");

        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
    }

    void openAttachment(Context context, AdapterView parent, View view, int position, long id) {
        ChatPath path = (ChatPath) this.adapter.getListPath(position);

        // The extension check ignores case, so "scan.PDF" is handled as a PDF. Other names open in
        // ImageZoomController, and an empty name, as on a text message, opens nothing.
        if (!path.imageName.toLowerCase().endsWith(".pdf")) {
            if (!path.imageName.equals("")) {
                Intent intent = new Intent(view.getContext(), ImageZoomController.class);
                intent.putExtra("imagePath", path.imageName);
                intent.putExtra("author", path.author);
                view.getContext().startActivity(intent);
            }
        } else {
            // The PDF is expected at cacheDir/attachments/<author>/<imageName>.
            File file = getContext().getCacheDir();

            File pdfFile = new File(file.getAbsolutePath() + "/attachments/" + path.author + "/" + path.imageName);
            Uri uri = FileProvider.d(context, pdfFile);
            Intent executeIntent = new Intent();
            executeIntent.putExtra(Intent.EXTRA_STREAM, uri);
            executeIntent.setType("application/pdf");
            executeIntent.setAction(Intent.ACTION_VIEW);

            // If no app handles ACTION_VIEW for the intent, it switches to ACTION_SEND so the
            // chooser offers sharing instead.
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(executeIntent, 0);
            var hasReader = activities.size() != 0;
            if (!hasReader) {
                // No app installed to open PDF:
                executeIntent.setAction(Intent.ACTION_SEND);
            } else {
                Log.d(TAG, "there is pdf reader");
                executeIntent.setData(uri);
            }
            executeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(executeIntent, path.imageName);
            view.getContext().startActivity(chooser);
        }
        // Runs after every tap, including taps on text-only cells.
        hideKeyboard();
    }

    /**
     * Deletes the message by its local id through BackendService and closes the confirm popup.
     */
    public void deleteMessage(ChatPath path, PopUp.ClickType _type) {
        Log.d(TAG, "chat: deleting");
        BackendService service = Registry.getInstance().resolve(BackendService.class);
        service.deleteMessageSync(path.localId);
        navigator.closePopUp();
    }

    /**
     * Stores a message with empty text whose fileName is the picked path, asks BackendService to
     * sync, then pushes 33 so the list reloads.
     */
    void saveFileMessage(RxParcel result) {
        User gotUser = result.gettMeta("user");
        String imagePath = result.gettMeta("path");

        AbstractDao messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();
        Message messageToPersist = new Message();
        messageToPersist.text = "";
        messageToPersist.author = gotUser.id;

        messageToPersist.partner = this.partnerId;
        messageToPersist.fileName = imagePath;
        messageDao.save(messageToPersist);

        Log.d("pdf:", "create message:" + imagePath);
        // Call backend service to sync messages
        Registry.getInstance().resolve(BackendService.class).syncMessages();

        this.trigger.k(33);
    }

    /**
     * Shows the throwable's localized message under the translated "error" title.
     */
    void showError(Throwable throwable) {
        navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), throwable.getLocalizedMessage()));
    }

    /**
     * Acts only on a successful return from DurationExportController. It reads the range from
     * ExportDateHolder and exports all messages inside it; unlike the button export, this one has
     * no 300-message cap and no permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DurationExportController hands the chosen range over through ExportDateHolder.
        if (requestCode == REQUEST_CODE_DURATION_EXPORT && resultCode == Activity.RESULT_OK) {
            exportFromDate = ExportDateHolder.getInstance().getExportFromDate();
            exportToDate = ExportDateHolder.getInstance().getExportToDate();
            String fileName = "gg_chat_export_" + new Date().getTime() + ".pdf";
            // The result is handled by the same openExportedFile and showExportErrorPopUp as the
            // button export.
            f2.b_2 rangeExport = new n2.k_2<>(f2.b_2.g(Boolean.TRUE).i(t2.e_2.b),
                    (Boolean b) -> chatDelegate.exportPDF(fetchMessagesForDateRange(exportFromDate, exportToDate), partnerId,
                    fileName, "Chat mit " + partnerName, partnerName, getContext()), 1)
                    .i(e2.c.a());
            m2.c rangeObserver = new m2.c<>(this::openExportedFile, this::showExportErrorPopUp, k2.b_2.c);
            rangeExport.l(rangeObserver);
            disposables.add(rangeObserver);
        }
    }
    
    /**
     * Requires the view's context to be an Activity because of the cast; the chosen range comes
     * back through onActivityResult under REQUEST_CODE_DURATION_EXPORT.
     */
    private void startDurationExportController() {
        Intent intent = new Intent(getContext(), DurationExportController.class);
        ((Activity) this.getContext()).startActivityForResult(intent, REQUEST_CODE_DURATION_EXPORT);
    }

    private void openPdfUri(Context context, Uri uri, String title) {
        Intent executeIntent = new Intent();
        executeIntent.setClipData(ClipData.newRawUri("GG_Pdf_Export", uri));
        executeIntent.putExtra(Intent.EXTRA_STREAM, uri);
        executeIntent.setType("application/pdf");
        executeIntent.setAction(Intent.ACTION_VIEW);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(executeIntent, 0);
        var hasReader = activities.size() != 0;
        if (!hasReader) {
            // No app installed to open PDF:
            executeIntent.setAction(Intent.ACTION_SEND);
        } else {
            Log.d(TAG, "there is pdf reader");
            executeIntent.setData(uri);
        }
        executeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(executeIntent, title);
        context.startActivity(chooser);
    }

    /**
     * Saves the draft text together with the partner id and name, so setState can restore the same
     * chat.
     */
    @Override
    public JSON getState() {
        JSON writeJSON = super.getState();
        writeJSON.put("message", this.textField.getText().toString());
        writeJSON.put("partnerId", this.partnerId);
        writeJSON.put("partnerName", this.partnerName);
        return writeJSON;
    }

    /**
     * A missing partnerId becomes -1 and a missing partnerName an empty string; the saved draft
     * text goes back into the field.
     */
    @Override
    public void setState(JSON state) {
        super.setState(state);
        String message = state.q("message").stringValue();
        partnerId = state.q("partnerId").longValue(-1);
        partnerName = state.q("partnerName").stringValue("");

        this.textField.setText(message);
    }
}
