/*
 * Routes callbacks into one CreateCodeController, using the kind fixed at construction to pick the
 * controller method and the cast applied to the incoming value. apply returns whatever that method
 * returns, while b returns nothing.
 */
package app.childlink;

import de.elbetec.gg.home.CreateCodeController;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;

/** Forwards consumer and mapper callbacks to CreateCodeController; {@code kind} selects the step. */
public final class CreateCodeHandler implements i2.c, i2.d_2 {

    public final int kind;
    public final CreateCodeController controller;

    public CreateCodeHandler(final CreateCodeController a, final int b) {
        this.kind = b;
        this.controller = a;
    }

    @Override
    public void b(final Object v1) {
        // Kind 0 goes to onFieldChanged; any other kind, including 1 to 3, expects a User and
        // calls buildForm.
        switch (this.kind) {
            case 0: {
                this.controller.onFieldChanged((de.elbetec.libs.forms.Field) v1);
                return;
            }
            default: {
                this.controller.buildForm((User) v1);
                return;
            }
        }
    }

    @Override
    public Object apply(final Object v1) {
        // Kinds 1, 2 and 3 are matched; 0 and every other value reach shareInvitation with an
        // RxParcel.
        switch (this.kind) {
            case 1: {
                return this.controller.startConnectRequest(
                        (de.elbetec.libs.layout.YButton) v1);
            }
            case 2: {
                return this.controller.handleInvitationResult(
                        (RxParcel) v1);
            }
            case 3: {
                return this.controller.showSharePopup((RxParcel) v1);
            }
            default: {
                return this.controller.shareInvitation((RxParcel) v1);
            }
        }
    }
}
