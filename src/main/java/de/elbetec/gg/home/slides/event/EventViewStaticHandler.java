/*
 * Stateless dispatcher for static helpers of EventView, EventCardCell and EventController, serving
 * as layout configurator, consumer, condition, mapper, bi-mapper and task. Branch numbers form one
 * space across all interfaces, and each method sends unlisted values to its default case. Several
 * configure branches share a target: 2–4 hide the layout, 6, 8 and 10 grow it to fill, and 7 and 9
 * set separator width. Distinct branch numbers can therefore yield identical styling.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;

// Shared callback for static EventView/EventCardCell handlers; branch selects the handler that runs.
public final class EventViewStaticHandler implements YLayout.YLayoutConfigurator, rx.RxConsumer, rx.Condition, rx.BiMapper, rx.Mapper, rx.Task {
    public final int branch;

    public EventViewStaticHandler(int branch) {
        this.branch = branch;
    }

    @Override
    public Object apply(Object o) {
        int branch = this.branch;
        // The cast precedes the switch, so every mapper branch must receive an RxParcel.
        RxParcel parcel = (RxParcel) o;
        switch (branch) {
            case 17:
                return EventView.sendStatusMessage(parcel);
            case 19:
                return EventView.markEventRead(parcel);
            default:
                // Any branch other than 17 and 19 maps through fixedTriggerValue.
                return EventView.fixedTriggerValue(parcel);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 11:
                // Branch 11 is the only consumer case bound to EventCardCell and expects a boxed
                // Byte.
                EventCardCell.ignoreValue((Byte) o);
                return;
            case 18:
                EventView.sendMessage((RxParcel) o);
                return;
            case 20:
                EventView.ignoreError((Throwable) o);
                return;
            case 24:
                EventView.emptyListAction((ArrayList) o);
                return;
            default:
                // Branch 25 and every other unlisted value log a path error and must receive a
                // Throwable.
                EventView.logPathError((Throwable) o);
                return;
        }
    }

    @Override
    public void configure(YLayout layout) {
        // Branches 0–13 style EventCardCell layouts, while 15 and 27 style EventView layouts.
        // Unlisted values such as 11, 14 or 26 fall to styleRowLayout.
        switch (branch) {
            case 0:
                EventCardCell.setBottomMargin(layout);
                return;
            case 1:
                EventCardCell.hideWithBottomMargin(layout);
                return;
            case 2:
                EventCardCell.hideLayout(layout);
                return;
            case 3:
                EventCardCell.hideLayout(layout);
                return;
            case 4:
                EventCardCell.hideLayout(layout);
                return;
            case 5:
                EventCardCell.setStatusBarLayout(layout);
                return;
            case 6:
                EventCardCell.growToFill(layout);
                return;
            case 7:
                EventCardCell.setSeparatorWidth(layout);
                return;
            case 8:
                EventCardCell.growToFill(layout);
                return;
            case 9:
                EventCardCell.setSeparatorWidth(layout);
                return;
            case 10:
                EventCardCell.growToFill(layout);
                return;
            case 12:
                EventCardCell.applyCardPadding(layout);
                return;
            case 13:
                EventCardCell.setBottomGap(layout);
                return;
            case 15:
                EventView.styleInfoPanel(layout);
                return;
            case 27:
                EventView.styleOverlay(layout);
                return;
            default:
                EventView.styleRowLayout(layout);
                return;
        }
    }

    @Override
    public boolean test(Object o) {
        switch (branch) {
            case 14:
                // Branch 14 delegates to EventController rather than EventView and expects a click
                // type.
                return EventController.isOkClick((PopUp.ClickType) o);
            case 21:
                return EventView.isMessagesUpdated((RxParcel) o);
            default:
                // Branch 22 and every unlisted value test whether events were updated and need an
                // RxParcel.
                return EventView.isEventsUpdated((RxParcel) o);
        }
    }

    @Override
    public Object apply(Object o, Object o1) {
        switch (branch) {
            case 16:
                // Branch 16 pairs a Byte status with the user; every other branch pairs an Integer
                // with the user to build a go parcel.
                return EventView.createStatusParcel((Byte) o, (User) o1);
            default:
                return EventView.createGoParcel((Integer) o, (User) o1);
        }
    }

    @Override
    public void run() {
        // Ignores branch; every instance used as a task calls noOpAction.
        EventView.noOpAction();
    }
}
