/*
 * Routes callbacks into one GotCodeController, with the constructor's kind choosing the target
 * method and the cast of the incoming value.
 */
package app.childlink;

import de.elbetec.gg.home.GotCodeController;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

/** Forwards consumer and mapper callbacks to GotCodeController; {@code kind} selects the step. */
public final class GotCodeHandler implements i2.c, i2.d_2 {

    public final int kind;
    public final GotCodeController controller;

    public GotCodeHandler(final GotCodeController a, final int b) {
        this.kind = b;
        this.controller = a;
    }

    @Override
    public void b(final Object v1) {
        // Kind 0 takes a Field for onFieldChanged; any other kind treats the value as an RxParcel
        // and calls finishScreen.
        switch (this.kind) {
            case 0: {
                this.controller.onFieldChanged((Field) v1);
                return;
            }
            default: {
                this.controller.finishScreen((RxParcel) v1);
                return;
            }
        }
    }

    @Override
    public Object apply(final Object v1) {
        // Only kind 1 submits the code from a YButton; all other kinds pass an RxParcel to
        // handleAcceptResult.
        switch (this.kind) {
            case 1: {
                return this.controller.submitCode((YButton) v1);
            }
            default: {
                return this.controller.handleAcceptResult((RxParcel) v1);
            }
        }
    }
}
