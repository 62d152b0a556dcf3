/*
 * Forwards rx mapper and consumer calls to one EditEventController, choosing the target method by
 * the branch given at construction. Through apply, branches 0–2 cover form validation, repeat
 * confirmation and the popup-driven save, and any higher branch builds change messages; accept
 * either finishes and opens the event or lays out fields.
 */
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
                return controller.validateForm((YButton) o);
            case 1:
                return controller.checkRepeatConfirmationFor((YButton) o);
            case 2:
                return controller.saveEventForPopUp((PopUp.ClickType) o);
            // Branch 3 and every value not matched above land here and must receive an RxParcel.
            default:
                return controller.makeChangeMessages((RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 4:
                controller.finishAndOpenEvent((RxParcel) o);
                return;
            default:
                // Every branch except 4 casts the payload to Field here, so consumer use needs a
                // Field unless branch is 4.
                controller.applyFieldsLayout((Field) o);
                return;
        }
    }
}
