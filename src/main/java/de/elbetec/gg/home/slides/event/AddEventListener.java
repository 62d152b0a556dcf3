/*
 * Adapts one AddEventController to rx consumer, mapper and task interfaces, so a single object can
 * be plugged into several stages of the save flow. The branch fixed at construction picks which
 * controller method each interface call forwards to. The payload is cast to the type that method
 * expects, so pairing a branch with the wrong payload fails with a ClassCastException.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

// Shared callback for AddEventController; branch selects the handler that runs.
public final class AddEventListener implements rx.RxConsumer, rx.Mapper, rx.Task {
    public final int branch;
    public final AddEventController controller;

    public AddEventListener(AddEventController controller, int branch) {
        this.branch = branch;
        this.controller = controller;
    }

    @Override
    public Object apply(Object o) {
        switch (branch) {
            case 2:
                // Any branch other than 2 maps through saveEvent and must receive an RxParcel.
                return controller.validateForm((YButton) o);
            default:
                return controller.saveEvent((RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        // Branches 0, 1 and 4 have fixed targets; every other value, including 2 and 3, is routed
        // to handleError and expects a Throwable.
        switch (branch) {
            case 0:
                controller.relayoutField((Field) o);
                return;
            case 1:
                controller.attachUser((User) o);
                return;
            case 4:
                controller.onSaved((RxParcel) o);
                return;
            default:
                controller.handleError((Throwable) o);
                return;
        }
    }

    @Override
    public void run() {
        // Ignores branch; every instance used as a task calls onSaveDisposed.
        controller.onSaveDisposed();
    }
}
