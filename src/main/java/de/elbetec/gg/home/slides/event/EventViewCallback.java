package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YButton;

import java.util.ArrayList;

// Shared callback bound to an EventView; branch selects the handler that runs.
public final class EventViewCallback implements rx.RxConsumer, rx.Condition, rx.Mapper, rx.Task {
    public final int branch;
    public final EventView view;

    public EventViewCallback(EventView view, int branch) {
        this.branch = branch;
        this.view = view;
    }

    @Override
    public Object apply(Object o) {
        switch (branch) {
            case 2:
                return EventView.showStatusConfirm(view, (Byte) o);
            case 3:
                return EventView.updateEventStatus(view, (PopUp.ClickType) o);
            case 6:
                return EventView.loadEventForUser(view, (User) o);
            case 9:
                return EventView.loadEventForParcel(view, (RxParcel) o);
            case 10:
                return EventView.buildEventCard(view, (RxParcel) o);
            case 14:
                return EventView.loadEventWithRelations(view, (RxParcel) o);
            case 15:
                return EventView.checkNetworkForDelete(view, (YButton) o);
            case 16:
                return EventView.confirmDelete(view, (RxParcel) o);
            default:
                return EventView.loadEventIntoParcel(view, (RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 0:
                EventView.onActionClicked(view, (String) o);
                return;
            case 4:
                EventView.onStatusSaved(view, (RxParcel) o);
                return;
            case 5:
                EventView.clearTextField(view, (RxParcel) o);
                return;
            case 7:
                EventView.applyEventData(view, (RxParcel) o);
                return;
            case 11:
                EventView.updateList(view, (ArrayList) o);
                return;
            case 12:
                EventView.showExportBusy(view, (YButton) o);
                return;
            case 13:
                EventView.triggerRefreshOnUpdate(view, (RxParcel) o);
                return;
            case 17:
                EventView.deleteEvent(view, (RxParcel) o);
                return;
            case 18:
                EventView.closeController(view, (RxParcel) o);
                return;
            case 19:
                EventView.showExportError(view, (Throwable) o);
                return;
            case 21:
                EventView.saveFileMessage(view, (RxParcel) o);
                return;
            default:
                EventView.showError(view, (Throwable) o);
                return;
        }
    }

    @Override
    public boolean test(Object o) {
        return EventView.isNetworkOkClick(view, (PopUp.ClickType) o);
    }

    @Override
    public void run() {
        EventView.warnIfChatDisabled(view);
    }
}
