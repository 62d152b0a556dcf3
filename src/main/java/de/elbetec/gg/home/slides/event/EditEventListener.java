package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

// Shared callback for EditEventController; branch selects the handler that runs.
public final class EditEventListener implements rx.Mapper, rx.RxConsumer {
    public final int branch;
    public final EditEventController controller;

    public EditEventListener(EditEventController controller, int branch) {
        this.branch = branch;
        this.controller = controller;
    }

    @Override
    public Object apply(Object o) {
        switch (branch) {
            case 0:
                return EditEventController.validateFormBeforeSave(controller, (YButton) o);
            case 1:
                return EditEventController.checkRepeatConfirmation(controller, (YButton) o);
            case 2:
                return EditEventController.saveEvent(controller, (PopUp.ClickType) o);
            default:
                return EditEventController.makeChangeMessages(controller, (RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 4:
                EditEventController.finishAndOpenEvent(controller, (RxParcel) o);
                return;
            default:
                EditEventController.relayoutFields(controller, (Field) o);
                return;
        }
    }
}
