/*
 * Routes callbacks into one AddChildController: the kind fixed at construction decides which
 * controller method a call reaches and which type the incoming value is cast to. One instance can
 * serve both interfaces, and apply and b each read kind separately.
 */
package app.childlink;

import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

/** Forwards mapper and consumer callbacks to AddChildController; {@code kind} selects the step. */
public final class ChildActionHandler implements i2.d_2, i2.c {

    public final int kind;
    public final AddChildController controller;

    public ChildActionHandler(final AddChildController a, final int b) {
        this.kind = b;
        this.controller = a;
    }

    @Override
    public Object apply(final Object v1) {
        // Kinds 0, 4, 5 and 6 have their own branch; any other value, such as 1 or 7, falls
        // through to startSaveOrCreate. A value of the wrong type for the chosen cast throws
        // ClassCastException.
        switch (this.kind) {
            case 0: {
                return this.controller.startUpdate((PopUp.ClickType) v1);
            }
            case 4: {
                return this.controller.handleCreateResponse((RxParcel) v1);
            }
            case 5: {
                return this.controller.confirmDelete((YButton) v1);
            }
            case 6: {
                return this.controller.validateAndStart((YButton) v1);
            }
            default: {
                return this.controller.startSaveOrCreate((RxParcel) v1);
            }
        }
    }

    @Override
    public void b(final Object v1) {
        // Only kinds 1, 2 and 3 are matched here; every other kind, including 0, ends in
        // finishAfterSave.
        switch (this.kind) {
            case 1: {
                this.controller.finishActivity((RxParcel) v1);
                return;
            }
            case 2: {
                this.controller.logDeleteError((Throwable) v1);
                return;
            }
            case 3: {
                this.controller.onFieldChanged((Field) v1);
                return;
            }
            default: {
                this.controller.finishAfterSave((RxParcel) v1);
                return;
            }
        }
    }
}
