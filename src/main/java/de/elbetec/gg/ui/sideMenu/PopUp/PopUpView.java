/*
 * Builds and fills a modal dialog overlay for a PopUp description: a shadow layer covering its
 * parent centres a card holding a title, either a text message or a picture loaded from a file
 * path, an optional checkbox row, an optional calendar row, and either an OK/Cancel button row or
 * a spinner. createUI builds the whole view tree once, from the constructor, and setPopUp is then
 * called for each PopUp to reset the checkbox and show or hide each part by switching Yoga display
 * between NONE and FLEX. Clicks reach the private handlers through ClickSubscriber instances, and
 * the handlers report the choice by emitting a PopUp.ClickType on the current PopUp's subject.
 */
package de.elbetec.gg.ui.sideMenu.PopUp;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.gg.home.slides.chat.DurationExportController;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ImageHelper;

import nodes.ChildFinder;

import events.ClickEvents;

import subscribers.ClickSubscriber;

import java.io.File;

public class PopUpView extends YLayout {

    /**
     * Set only by setPopUp; every click handler dereferences it, so setPopUp must run before any
     * button can be pressed.
     */
    public PopUp _alert;
    public Navigator navigator;
    private YLayout pane;
    private YTextView labelTitle;
    private YTextView labelMessage;
    private YLayout imageV;
    /**
     * Reset to false by each setPopUp call and flipped by toggleChecked; handleOk reads it to
     * choose between the checked and ok click types.
     */
    public boolean checked = false;
    private IconButton checkedIcon;
    private YTextView checkedLabel;
    private YLayout m_row;
    private IconButton calendarIcon;
    private GreenButton calendarLabel;
    private YLayout c_row;
    private GreenButton okButton;
    private GreenButton cancelButton;
    private YLayout b_row;
    private YLayout progress;
    /**
     * Assigned nowhere in this class; subscriptions are stored in navigator.disposables instead.
     */
    private ChildFinder disposables;

    /**
     * The navigator must be assigned before createUI runs, because the overridden getContext reads
     * navigator.controller for every view it creates.
     */
    public PopUpView (Navigator navigator) {
        super(new Button(navigator.controller));
        this.navigator = navigator;
        this.createUI();
    }

    /**
     * Absolute position with all edges at 0 makes the shadow layer fill its parent; column
     * direction with both alignments centred puts the card in the middle, and the 20dp side
     * padding keeps it off the edges.
     */
    private static void styleOverlay(YLayout layout) {
        layout.setPosition(YogaEdge.ALL, LayoutUtils.dp(0));
        layout.setPositionType(YogaPositionType.ABSOLUTE);
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setJustifyContent(YogaJustify.CENTER);
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(20));
    }

    /**
     * Width 100% capped at 270dp makes the card fill narrow screens but stop growing on wide ones;
     * STRETCH lets the title, message and image take the full inner width.
     */
    private static void stylePane(YLayout layout) {
        layout.setMinHeight(LayoutUtils.dp(20));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
        layout.setPosition(YogaEdge.TOP, LayoutUtils.dp(10));
        layout.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
        layout.setWidthPercent(100);
        layout.setMaxWidth(LayoutUtils.dp(270));
    }

    private static void styleHeaderGray(YLayout layout) {
        layout.applyStyles("label.header_gray.center");
        layout.setMargin(YogaEdge.TOP, LayoutUtils.dp(6));
    }

    private static void styleCenterLabel(YLayout layout) {
        layout.applyStyles("label.center");
        layout.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
    }

    private static void styleCenteredRow(YLayout layout) {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignSelf(YogaAlign.CENTER);
        layout.setAlignItems(YogaAlign.CENTER);
    }

    /**
     * Fixed 44dp row whose children stretch vertically; together with flex 1 on both buttons, two
     * visible buttons split the width equally, each at least 50dp.
     */
    private static void styleRowHeight(YLayout layout) {
        layout.setHeight(LayoutUtils.dp(44));
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.STRETCH);
    }

    private static void styleHorizontalPadding(YLayout layout) {
        layout.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
    }

    private static void styleHorizontalMargin(YLayout layout) {
        layout.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
    }

    private static void styleFlexButton(YLayout layout) {
        layout.setMinWidth(LayoutUtils.dp(50));
        layout.setFlex(1);
    }

    private static void styleFlexMinWidth(YLayout layout) {
        layout.setMinWidth(LayoutUtils.dp(50));
        layout.setFlex(1);
    }

    private static void styleButtonRow(YLayout layout) {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignSelf(YogaAlign.CENTER);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setMargin(YogaEdge.TOP, LayoutUtils.dp(20));
        layout.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
    }

    /**
     * Swaps the icon caption to match the new state, so the icon and the checked field stay in
     * step; setPopUp restores both to the unchecked pair.
     */
    private void toggleChecked(YButton view) {
        checked = !checked;
        if (checked) {
            checkedIcon.setCaption(CommonUtils.toIcon("icon_check_circle_filled_check"));
        } else {
            checkedIcon.setCaption(CommonUtils.toIcon("icon_circle_empty"));
        }
    }

    /**
     * When nothing observes the subject, the overlay hides itself first; otherwise it stays shown
     * after emitting. The emit still happens after close in the no-observer case.
     */
    private void handleOk(YButton view) {
        Log.d("cc:", "has observers?" + (_alert.subject.observers.get().length != 0));
        if (_alert.subject.observers.get().length == 0) {
            close();
        }
        if (checked) {
            _alert.subject.emit(PopUp.ClickType.checked);
        } else {
            _alert.subject.emit(PopUp.ClickType.ok);
        }
    }

    /**
     * Emits the calendar event before starting the export screen; the overlay itself is not hidden
     * here.
     */
    private void openCalendarFromLabel(YButton v) {
        _alert.subject.emit(PopUp.ClickType.calendar);
        Intent intent = new Intent(getContext(), DurationExportController.class);
        // bring an existing export screen to the top instead of stacking a new one
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
    }

    private void openCalendar(YButton v) {
        _alert.subject.emit(PopUp.ClickType.calendar);
        Intent intent = new Intent(getContext(), DurationExportController.class);
        // bring an existing export screen to the top instead of stacking a new one
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
    }

    /**
     * Emits cancel while the overlay is still shown, then hides it, so subscribers see the event
     * before the view disappears.
     */
    private void handleCancel(YButton view) {
        _alert.subject.emit(PopUp.ClickType.cancel);
        close();
    }

    public void close() {
        hide();
    }

    /**
     * Children are appended in the order they stack top to bottom in the card: title, message,
     * image, checkbox row, calendar row, spinner, button row.
     */
    public void createUI() {
        this.applyStyles(".alert_shadow");
        this.configure(PopUpView::styleOverlay);

        {
            this.pane = (new YLayout(getContext()));
            this.pane.applyStyles(".alert");
            this.pane.configure(PopUpView::stylePane);
            this.appendChild(this.pane);

            {
                this.labelTitle = (new YTextView(getContext()));
                this.labelTitle.configure(PopUpView::styleHeaderGray);
                this.labelTitle.isDirty();
                // Keeps the title to a single line regardless of its length.
                this.labelTitle.getTextView().setLines(1);
                this.pane.appendChild(this.labelTitle);

            }

            {
                this.labelMessage = (new YTextView(getContext()));
                this.labelMessage.configure(PopUpView::styleCenterLabel);
                this.pane.appendChild(this.labelMessage);

            }

            {
                // Starts hidden with a square ratio; setPopUp replaces the ratio and bitmap for
                // each picture shown.
                this.imageV = new YLayout(new ImageView(getContext()));
                this.imageV.setAspectRatio(1);
                this.imageV.setDisplay(YogaDisplay.NONE);
                this.imageV.setMargin(YogaEdge.TOP, LayoutUtils.dp(6));
                this.pane.appendChild(this.imageV);
            }

            {
                m_row = (new YLayout(getContext()));
                this.pane.appendChild(m_row);
                m_row.configure(PopUpView::styleCenteredRow);

                {
                    checkedIcon = new IconButton(getContext(), "button.icon_lighter");
                    checkedIcon.setCaption(CommonUtils.toIcon("icon_circle_empty"));
                    m_row.appendChild(checkedIcon);
                    checkedIcon.configure(PopUpView::styleHorizontalPadding);
                    // each click subscription is kept in the navigator's disposables
                    ClickSubscriber checkedSubscriber = new ClickSubscriber(this::toggleChecked, ClickEvents.ON_ERROR, ClickEvents.EMPTY_ACTION);
                    checkedIcon.onClick().subscribe(checkedSubscriber);
                    navigator.disposables.add(checkedSubscriber);
                }

                {
                    checkedLabel = (new YTextView(getContext()));
                    checkedLabel.applyStyles("label");
                    m_row.appendChild(checkedLabel);
                }
            }

            {
                this.c_row = (new YLayout(getContext()));
                this.pane.appendChild(this.c_row);
                this.c_row.configure(PopUpView::styleButtonRow);

                {
                    this.calendarIcon = new IconButton(getContext(), "button.tb_icon");
                    this.calendarIcon.setCaption(CommonUtils.toIcon("icon_calendar"));
                    this.c_row.appendChild(this.calendarIcon);
                    this.calendarIcon.configure(PopUpView::styleHorizontalMargin);
                    ClickSubscriber calendarIconSubscriber = new ClickSubscriber(this::openCalendar, ClickEvents.ON_ERROR, ClickEvents.EMPTY_ACTION);
                    this.calendarIcon.onClick().subscribe(calendarIconSubscriber);
                    navigator.disposables.add(calendarIconSubscriber);
                }

                {
                    this.calendarLabel = new GreenButton(getContext(), "button.transparent");
                    this.calendarLabel.setMinWidth(LayoutUtils.dp(50));
                    this.c_row.appendChild(this.calendarLabel);
                    ClickSubscriber calendarLabelSubscriber = new ClickSubscriber(this::openCalendarFromLabel, ClickEvents.ON_ERROR, ClickEvents.EMPTY_ACTION);
                    this.calendarLabel.onClick().subscribe(calendarLabelSubscriber);
                    navigator.disposables.add(calendarLabelSubscriber);
                }
            }

            {

                // Small indeterminate spinner, shown instead of the button row for any PopUp type
                // other than alert or confirm.
                ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                progressBar.setIndeterminate(true);
                // mutate() gives this bar its own drawable state, so the colour filter does not
                // spread to other views sharing the same drawable.
                Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
                drawable.setColorFilter(Theme.getInstance().getColorValue("button.transparent_label", "color"), android.graphics.PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);

                this.progress = new YLayout(progressBar);

                this.pane.appendChild(this.progress);

                this.progress.setWidth(LayoutUtils.dp(25));
                this.progress.setHeight(LayoutUtils.dp(25));
                this.progress.setAlignSelf(YogaAlign.CENTER);
                this.progress.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
                this.progress.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(5));

            }

            this.b_row = new YLayout(getContext());
            this.b_row.configure(PopUpView::styleRowHeight);
            this.pane.appendChild(this.b_row);

            // Cancel is appended before OK, so in the button row it sits on the left.
            this.cancelButton = new GreenButton(getContext(), "button.transparent");
            ClickSubscriber cancelSubscriber = new ClickSubscriber(this::handleCancel, ClickEvents.ON_ERROR, ClickEvents.EMPTY_ACTION);
            this.cancelButton.onClick().subscribe(cancelSubscriber);
            navigator.disposables.add(cancelSubscriber);
            this.cancelButton.configure(PopUpView::styleFlexButton);
            this.b_row.appendChild(this.cancelButton);

            this.okButton = new GreenButton(getContext(), "button.transparent");
            ClickSubscriber okSubscriber = new ClickSubscriber(this::handleOk, ClickEvents.ON_ERROR, ClickEvents.EMPTY_ACTION);
            this.okButton.onClick().subscribe(okSubscriber);
            navigator.disposables.add(okSubscriber);
            this.okButton.configure(PopUpView::styleFlexMinWidth);
            this.b_row.appendChild(this.okButton);
        }
    }

    /**
     * Every view in the tree is built with the navigator's controller as its context, which is
     * also the context used to start the export activity.
     */
    @Override
    public Context getContext() {
        return this.navigator.controller;
    }

    /**
     * Reusing one view for many PopUps means every part is explicitly shown or hidden here, so
     * nothing visible carries over from the previous PopUp.
     */
    public void setPopUp(PopUp _alert) {
        this._alert = _alert;
        this.checked = false;
        this.checkedIcon.setCaption(CommonUtils.toIcon("icon_circle_empty"));
        // A null or empty message hides both the text label and the image.
        if (_alert.message == null || _alert.message.equals("")) {
            this.labelMessage.setDisplay(YogaDisplay.NONE);
            this.imageV.setDisplay(YogaDisplay.NONE);
        } else {
            Log.d("PopUpView", "message: "+_alert.message);
            // A non-empty message is first treated as a file path; both views are hidden before
            // exactly one of them is turned back on below.
            File imgFile = new File(_alert.message);
            this.labelMessage.setDisplay(YogaDisplay.NONE);
            this.imageV.setDisplay(YogaDisplay.NONE);
            if (imgFile.exists())
            {
                // An existing file whose name ends in .pdf, in any letter case, is not drawn; its
                // path is shown as text instead.
                if (_alert.message.toLowerCase().endsWith(".pdf")) {
                    this.labelMessage.setText(_alert.message);
                    this.labelMessage.setDisplay(YogaDisplay.FLEX);
                    this.labelMessage.dirty();
                } else {
                    this.imageV.setDisplay(YogaDisplay.FLEX);
                    ImageHelper.Dimensions dimensions = ImageHelper.getDimensions(imgFile.getAbsolutePath());
                    // The float cast avoids integer division. Example: 800x600 gives 1.333, which
                    // is at least 1, so the view takes that ratio and FIT_CENTER shows the whole
                    // picture; 600x800 gives 0.75, so the view stays square and CENTER_CROP trims
                    // the top and bottom.
                    float aspectRatio = (float)dimensions.width / dimensions.height;
                    if (aspectRatio >= 1) {
                        this.imageV.setAspectRatio(aspectRatio);
                        ((ImageView) this.imageV.view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        this.imageV.setAspectRatio((float)1);
                        ((ImageView) this.imageV.view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    ((ImageView)this.imageV.view).setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                }
            } else {
                // A message that names no existing file is shown as plain text.
                this.labelMessage.setText(_alert.message);
                this.labelMessage.setDisplay(YogaDisplay.FLEX);
                this.labelMessage.dirty();
            }
        }

        if (_alert.title == null || _alert.title.equals("")) {
            this.labelTitle.setDisplay(YogaDisplay.NONE);
        } else {
            this.labelTitle.setText(_alert.title);
            this.labelTitle.setDisplay(YogaDisplay.FLEX);
            this.labelTitle.dirty();
        }

        // The checkbox icon and its label are toggled separately, so a label can appear without
        // the icon and the reverse.
        if (_alert.checkBoxEnabled) {
            this.checkedIcon.setDisplay(YogaDisplay.FLEX);
        } else {
            this.checkedIcon.setDisplay(YogaDisplay.NONE);
        }
        this.checkedIcon.dirty();
        if (_alert.checkBoxLabel == null || _alert.checkBoxLabel.equals("")) {
            this.checkedLabel.setDisplay(YogaDisplay.NONE);
        } else {
            this.checkedLabel.setText(_alert.checkBoxLabel);
            this.checkedLabel.setDisplay(YogaDisplay.FLEX);
        }
        this.checkedLabel.dirty();
        if (_alert.calendarEnabled) {
            this.calendarIcon.setDisplay(YogaDisplay.FLEX);
        } else {
            this.calendarIcon.setDisplay(YogaDisplay.NONE);
        }
        this.calendarIcon.dirty();
        // The calendar label is a button with its own click handler, so it remains clickable even
        // when the calendar icon is hidden.
        if (_alert.calendarLabel == null || _alert.calendarLabel.equals("")) {
            this.calendarLabel.setDisplay(YogaDisplay.NONE);
        } else {
            this.calendarLabel.setCaption(_alert.calendarLabel);
            this.calendarLabel.setDisplay(YogaDisplay.FLEX);
        }
        this.calendarLabel.dirty();
        // The cancel caption is set for every type, even when the cancel button ends up hidden.
        this.cancelButton.setCaption(_alert.cancelLabel);
        // Alert shows only OK, captioned with okLabel; confirm shows both buttons with OK
        // captioned from confirmLabel; any other type hides the whole button row and shows the
        // spinner, leaving no button in the card to dismiss it.
        if (_alert.type == PopUp.Type.alert) {
            this.progress.setDisplay(YogaDisplay.NONE);
            this.b_row.setDisplay(YogaDisplay.FLEX);
            this.okButton.setDisplay(YogaDisplay.FLEX);
            this.okButton.setCaption(_alert.okLabel);
            this.okButton.dirty();
            this.cancelButton.setDisplay(YogaDisplay.NONE);
        } else if (_alert.type == PopUp.Type.confirm) {
            this.progress.setDisplay(YogaDisplay.NONE);
            this.b_row.setDisplay(YogaDisplay.FLEX);
            this.okButton.setDisplay(YogaDisplay.FLEX);
            this.okButton.setCaption(_alert.confirmLabel);
            this.okButton.dirty();
            this.cancelButton.setDisplay(YogaDisplay.FLEX);
            this.cancelButton.dirty();
        } else {
            this.b_row.setDisplay(YogaDisplay.NONE);
            this.progress.setDisplay(YogaDisplay.FLEX);
        }
        // Called once, after every display and text change above has been made.
        this.applyToChildren();
    }

}
