/*
 * Builds a screen where the user picks a from/to range for exporting chat messages, counts the
 * stored messages in that range and lets the range be saved only when the count is between 1 and
 * 300. Form field changes and user changes both end in updateTitleAndButtonStyleWithMessageCount,
 * which queries the message table through fetchMessagesForDateRange and restyles the caption and
 * the save button. The save button widens the range to whole days, stores it in ExportDateHolder
 * and finishes with RESULT_OK, so the caller reads the dates from that holder and not from the
 * result intent. Form values survive recreation through the saved-state bundle under the key
 * "frm".
 */
package de.elbetec.gg.home.slides.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.formrenderer.GGFormRenderer;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.utils.ExportDateHolder;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.Utils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import n2.H_2;
import n2.l_2;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import org.greenrobot.greendao.Property;

public class DurationExportController extends RootController {

    private static final String TAG = "DurationExportController";
    private static final int REQUEST_CODE_DURATION_EXPORT = 101;
    /**
     * Minimum gap in milliseconds between two "choose a range" toasts shown by the disabled save
     * button.
     */
    private static final long TOAST_DEBOUNCE_DELAY = 2000;
    private static final int REQUEST_STORAGE_PERMISSIONS = 103;
    private Date fromDate;
    private Date toDate;
    private long partnerId;
    private String partnerName;
    public Date preferredDate;
    private ChatDelegate chatDelegate;
    private Form frm;
    private YLayout fieldsContainer;
    private User lastUser;
    private YTextView caption1;
    /**
     * Last count computed by updateTitleAndButtonStyleWithMessageCount; it is 0 until the first
     * recount, which is what the caption shows when the screen is created.
     */
    private int messageCount = 0;
    /**
     * Time of the last shown toast; starting at 0 means the first press on a disabled button
     * always shows one.
     */
    private long lastToastTime = 0;
    private GreenButton saveButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatDelegate = new ChatDelegate();
        // The optional "selectedDate" extra uses the same yyyyMMddHHmmss pattern as the form
        // values; without it preferredDate stays null.
        String selectedDateString = getIntent().getStringExtra("selectedDate");
        if (selectedDateString != null) {
            preferredDate = DateHelper.parse(selectedDateString, "yyyyMMddHHmmss");
        }
        navigator.titleBar.setTitle(Utils.i18n("export_chat"));

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
        navigator.content.appendChild(scrollView);
        scrollView.setFlex(1f);
        YLayout headerLayout = new YLayout(this);
        headerLayout.configure(v -> v.setFlexDirection(YogaFlexDirection.ROW));
        scrollView.panel.appendChild(headerLayout);

        caption1 = new YTextView(this);
        caption1.applyStyles("label.header_gray");
        caption1.setText(Utils.i18n("message_count") + messageCount + " (max 300)");
        caption1.configure(v -> {
            v.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
            v.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
            v.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
            v.setFlex(1f);
        });
        headerLayout.appendChild(caption1);

        IconButton tbButton = new IconButton(this, "button.tb_icon");
        tbButton.setCaption(Utils.toIcon("icon_info"));
        tbButton.configure(v -> {
            v.setAlignSelf(YogaAlign.FLEX_END);
            v.setPosition(YogaEdge.TOP, LayoutUtils.dp(-10));
            v.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(27));
        });
        headerLayout.appendChild(tbButton);

        YLayout flyoutDetail = new YLayout(this);
        flyoutDetail.configure(v -> {
            v.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
            v.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
            v.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
            v.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
        });
        flyoutDetail.applyStyles("flyout.header");
        YTextView flyoutDetailHeader = new YTextView(this);
        flyoutDetailHeader.applyStyles("label");
        flyoutDetail.appendChild(flyoutDetailHeader);
        // The flyout header text is filled in only when the info button is clicked, by
        // showExportInfo.
        FlyOut flyDetail = new FlyOut(FlyOutType.message, "", flyoutDetail);

        f2.b_2 infoClicks = tbButton.onClick();
        m2.c infoObserver = new m2.c(e -> showExportInfo(flyoutDetailHeader, flyDetail, (YButton) e), k2.b_2.e, k2.b_2.c);
        infoClicks.l(infoObserver);
        disposables.add(infoObserver);

        fieldsContainer = new YLayout(this);
        scrollView.panel.appendChild(fieldsContainer);
        // The form layout comes from an asset XML; its fields named "from" and "to" are the only
        // ones this controller reads.
        String formXml = Filesystem.getAssetContent(this, "forms/duration_export.xml");

        frm = new Form(formXml);
        frm.layoutRenderer = new GGFormRenderer();
        frm.layoutRenderer.setRootView(scrollView);

        f2.b_2 fieldChanges = frm.changedFieldsObservable.i(e2.c.a());
        m2.c fieldObserver = new m2.c(field -> relayoutFieldAndRoot((Field) field), k2.b_2.e, k2.b_2.c);
        // Each change is handled first, then the form and root are laid out again
        try {
            fieldChanges.l(new l_2(fieldObserver, field -> handleFieldChanged((Field) field), k2.b_2.d, k2.b_2.c, k2.b_2.c));
        } catch (NullPointerException npe) {
            throw npe;
        } catch (Throwable t) {
            // Fatal errors are rethrown, others are reported and wrapped
            h3.d_2.p(t);
            h3.d_2.m(t);
            NullPointerException wrapped = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            wrapped.initCause(t);
            throw wrapped;
        }
        disposables.add(fieldObserver);
        List<YLayout> fields = frm.render(this);
        for (YLayout field : fields) {
            fieldsContainer.appendChild(field);
        }

        // Resets the date range whenever the user changes
        u2.b_2 userSubject = Registry.getInstance().resolve(UserService.class).getSubject();
        // Each emission calls refreshFormForUser, which also recounts messages, so the save button
        // state is set once a user is known.
        f2.b_2 userChanges = new H_2(userSubject).i(e2.c.a());
        m2.c userObserver = new m2.c(user -> refreshFormForUser((User) user), k2.b_2.e, k2.b_2.c);
        userChanges.l(userObserver);
        disposables.add(userObserver);

        // An empty row that grows between the fields and the button group, kept at least 45dp
        // high.
        YLayout fieldsRowLayout = new YLayout(this);
        fieldsRowLayout.configure(fcv -> {
            fcv.setMinHeight(LayoutUtils.dp(45));
            fcv.setFlexGrow(1f);
            fcv.setFlexShrink(1f);
        });
        scrollView.panel.appendChild(fieldsRowLayout);
        ButtonGroup buttonGroup = new ButtonGroup();
        scrollView.panel.appendChild(buttonGroup);
        saveButton = new GreenButton(this, "button.green");
        saveButton.setCaption(Utils.i18n("save"));
        buttonGroup.appendChild(saveButton);
        // Only ACTION_UP acts: an enabled button saves and closes the screen, a disabled one shows
        // a throttled toast; the UP event is consumed and every other action is passed on.
        saveButton.view.setOnTouchListener((v, e) -> {
            Log.d("DurationExportController", "Save button clicked");
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (saveButton.isEnabled()) {
                    Log.d("DurationExportController", "Save button clicked, isEnabled");
                    // The range is widened to whole days, so from becomes midnight at the start of
                    // its day.
                    fromDate = DateHelper.clearTime(
                            DateHelper.parse(
                                    frm.getValue("from"),
                                    "yyyyMMddHHmmss"));
                    // to becomes the last second of its day: a value on day D at 14:30 moves to
                    // D+1 at 14:30, is cleared to D+1 at 00:00:00, then goes one second back to D
                    // at 23:59:59.
                    toDate = DateHelper.addSeconds(
                            DateHelper.clearTime(
                                    DateHelper.addDays(
                                            DateHelper.parse(
                                                    frm.getValue("to"),
                                                    "yyyyMMddHHmmss"), 1)), -1
                    );
                    // The dates are handed over through the ExportDateHolder singleton; the result
                    // intent itself carries no extras.
                    ExportDateHolder.getInstance().setExportFromDate(fromDate);
                    ExportDateHolder.getInstance().setExportToDate(toDate);
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    long now = System.currentTimeMillis();
                    // Example: presses at 0 ms and 1500 ms show one toast, and a press at 2000 ms
                    // shows the next.
                    if (now - lastToastTime >= TOAST_DEBOUNCE_DELAY) {
                        lastToastTime = now;
                        Log.d("DurationExportController", "Save button clicked, showing toast");
                        Toast.makeText(this, Utils.i18n("toast_chose_export_range"), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            return false;
        });
    }


    /**
     * Puts the localized export info text into the flyout header, marks the header dirty and then
     * shows the flyout; the button argument is not read.
     */
    public void showExportInfo(YTextView flyoutDetailHeader, FlyOut flyDetail, YButton button) {
        flyoutDetailHeader.setText(Utils.i18n("duration_chat_export_info"));
        flyoutDetailHeader.dirty();
        navigator.showFlyOut(flyDetail);
    }

    /**
     * Returns the messages whose Date lies within the whole days from fromDate through toDate,
     * both ends inclusive, sorted oldest first; it widens the range the same way as the save
     * button, so the count matches the range that gets exported.
     */
    private List<Message> fetchMessagesForDateRange(Date fromDate, Date toDate) {
        // Normalize incoming dates to start of day and end of day
        Date normalizedFromDate = DateHelper.clearTime(fromDate);
        Date normalizedToDate = DateHelper.addSeconds(
                DateHelper.clearTime(
                        DateHelper.addDays(toDate, 1)
                ), -1
        );

        Log.d("DurationExportController", "Fetching messages from " + normalizedFromDate + " to " + normalizedToDate);

        MessageDao messageDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getMessageDao();

        QueryBuilder queryBuilder = messageDao.queryBuilder();
        Property colCreation = MessageDao.Properties.Date;
        // greenDAO joins both conditions with AND, giving a closed interval on the date column.
        queryBuilder.where(
                new WhereCondition.PropertyCondition(colCreation, ">=?", normalizedFromDate),
                new WhereCondition.PropertyCondition(colCreation, "<=?", normalizedToDate)
        );

        queryBuilder.orderAsc(new Property[]{colCreation});


        // Every matching row is loaded; logMessageCount uses only the size of the list.
        return queryBuilder.list();
    }


    /**
     * Only a change of "from" adjusts the bounds of "to", but every field change triggers a
     * recount.
     */
    private void handleFieldChanged(Field changedField) {
        String name = changedField.name;
        if (name.equals("from")) {
            String newFromString = changedField.value;
            Date newFromDate = DateHelper.parse(newFromString, "yyyyMMddHHmmss");
            // An empty or unparsable from value falls back to the current time.
            if (newFromDate == null) newFromDate = new Date();
            Date now = new Date();
            String nowString = DateHelper.format(now, "yyyyMMddHHmmss");
            // "to" may not lie in the future and must be at least five minutes after from; for a
            // from of 10:00 the minimum becomes 10:05 on the same day.
            changedField.getForm().getField("to").properties.put("maximumDate", nowString);
            Date minToDate = DateHelper.add(newFromDate, Calendar.MINUTE, 5);
            String minToDateString = DateHelper.format(minToDate, "yyyyMMddHHmmss");
            changedField.getForm().getField("to").properties.put("minimumDate", minToDateString);
            Date toDate = DateHelper.parse(changedField.getForm().getValue("to"), "yyyyMMddHHmmss");
            if (toDate != null) {
                // A to value outside these bounds is replaced by the minimum, so with from at
                // 10:00 a to of 09:00 becomes 10:05; an unparsable to is left as it is.
                if (toDate.after(new Date()) || toDate.before(minToDate)) {
                    changedField.getForm().setValue("to", minToDateString);
                }
            }
        }
        updateTitleAndButtonStyleWithMessageCount();
    }


    /**
     * Reapplies the form's field layout and then the root layout so that the changed field's new
     * size takes effect on screen.
     */
    private void relayoutFieldAndRoot(Field changedField) {
        changedField.getForm().layoutRenderer.applyFields(false, true);
        root.applyToChildren();
    }


    /**
     * Stores the user and resets the range to the last month, with from set to now minus one
     * calendar month and to set to now, then recounts. Calendar clamps the day, so the 31st minus
     * one month gives the last day of a 30-day month.
     */
    private void refreshFormForUser(User user) {
        Log.d("DurationExportController", "form fresh according to user changes");
        lastUser = user;
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MONTH, -1);
        Date oneMonthAgo = calendar.getTime();
        frm.setValue("from", DateHelper.format(oneMonthAgo, "yyyyMMddHHmmss"));
        frm.setValue("to", DateHelper.format(now, "yyyyMMddHHmmss"));
        updateTitleAndButtonStyleWithMessageCount();
    }


    /**
     * Counts by loading the messages in the range, and stores the count in messageCount as well as
     * returning it.
     */
    private int logMessageCount(Date fromDate, Date toDate) {
        List<Message> exportMessages = fetchMessagesForDateRange(fromDate, toDate);
        messageCount = exportMessages.size();
        Log.d("DurationExportController", "Total messages found from " + fromDate + " to " + toDate + ": " + messageCount);
        return messageCount;
    }

    private void updateTitleAndButtonStyleWithMessageCount() {
        // Both values are read back from the form, so the recount uses what the form shows now,
        // including a "to" that handleFieldChanged has just corrected.
        Date fromDate = DateHelper.parse(frm.getValue("from"), "yyyyMMddHHmmss");
        Date toDate = DateHelper.parse(frm.getValue("to"), "yyyyMMddHHmmss");
        messageCount = logMessageCount(fromDate, toDate);
        navigator.titleBar.setTitle(Utils.i18n("export_chat"));
        // Valid counts are 1 to 300: a count of 300 enables save, while 301 or 0 gives a red
        // caption and a gray, disabled button.
        if (messageCount > 300) {
            caption1.applyStyles("label.header_red");
            saveButton.applyStyles("button.gray");
            saveButton.setDisabled();
        } else if (messageCount == 0) {
            caption1.applyStyles("label.header_red");
            saveButton.applyStyles("button.gray");
            saveButton.setDisabled();
        } else {
            caption1.applyStyles("label.header_gray");
            saveButton.applyStyles("button.green");
            saveButton.setEnabled();
        }
        caption1.setText(Utils.i18n("message_count") + messageCount + " (max 300)");
        Log.d("DurationExportController", "Title and button style updated with message count: " + messageCount);
    }


    /**
     * The activity lifecycle calls this after onCreate, so frm already exists; stored values
     * replace the form's values, isRestored is set and the fields are reapplied.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String fvalues = savedInstanceState.getString("frm");
        if (fvalues != null && !fvalues.isEmpty()) {
            JSON parse = JSON.parse(fvalues);
            if (parse.type != JSON.Type.NULL) {
                frm.setValues((Map) parse.rawValue());
                isRestored = true;
                frm.layoutRenderer.applyFields(false, true);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are stored as a JSON string under "frm" only when the form exists and has values,
        // and super runs last in either case.
        if (frm != null) {
            if (frm.getValues() != null && !frm.getValues().isEmpty()) {
                JSON vals = new JSON(frm.getValues());
                if (vals.type != JSON.Type.NULL) {
                    outState.putString("frm", vals.toString());
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

}
