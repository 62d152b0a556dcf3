/*
 * Routes rx callbacks to instance methods of one EventView, so the view's event screen can supply
 * mapper, consumer, condition and task callbacks without separate classes. Mapper branches load
 * the event for a user or a parcel, update status, build cards and drive the delete confirmation.
 * Consumer branches apply loaded data, update the list, handle export and save results and report
 * errors. The branch number selects the method, and the payload is cast to whatever that method
 * expects.
 */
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
                // Branch 2 expects a boxed Byte status value rather than a parcel.
                return view.showStatusConfirm((Byte) o);
            case 3:
                return view.updateEventStatus((PopUp.ClickType) o);
            case 6:
                return view.loadEventForUser((User) o);
            case 9:
                return view.loadEventForParcel((RxParcel) o);
            case 10:
                return view.buildEventCard((RxParcel) o);
            case 14:
                return view.loadEventWithRelations((RxParcel) o);
            case 15:
                return view.checkNetworkForDelete((YButton) o);
            case 16:
                return view.confirmDelete((RxParcel) o);
            default:
                // Branch 1, 8 and any other unlisted value load the event into the parcel and must
                // receive an RxParcel.
                return view.loadEventIntoParcel((RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 0:
                view.onActionClicked((String) o);
                return;
            case 4:
                view.onStatusSaved((RxParcel) o);
                return;
            case 5:
                view.clearTextField((RxParcel) o);
                return;
            case 7:
                view.applyEventData((RxParcel) o);
                return;
            case 11:
                // The list is cast to a raw ArrayList, so its element type is not checked here.
                view.updateList((ArrayList) o);
                return;
            case 12:
                view.showExportBusy((YButton) o);
                return;
            case 13:
                view.triggerRefreshOnUpdate((RxParcel) o);
                return;
            case 17:
                view.deleteEvent((RxParcel) o);
                return;
            case 18:
                view.closeController((RxParcel) o);
                return;
            case 19:
                view.showExportError((Throwable) o);
                return;
            case 21:
                view.saveFileMessage((RxParcel) o);
                return;
            default:
                // Covers branch 20 and every unlisted value, so consumer use outside the listed
                // cases must supply a Throwable.
                view.showError((Throwable) o);
                return;
        }
    }

    @Override
    public boolean test(Object o) {
        // Ignores branch; every instance used as a condition checks for an OK network click.
        return view.isNetworkOkClick((PopUp.ClickType) o);
    }

    @Override
    public void run() {
        // Ignores branch; every instance used as a task calls warnIfChatDisabled.
        view.warnIfChatDisabled();
    }
}
