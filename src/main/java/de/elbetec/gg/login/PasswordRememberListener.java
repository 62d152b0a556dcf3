/*
 * Routes PasswordRememberController's stream callbacks by kind through its static entry points. In
 * b, 0 opens the new-password screen and any other kind finishes the screen after a pop-up click.
 * In apply, 1 validates and emits the email and any other kind processes the server response.
 * onCreate uses kinds 0 to 3 to match.
 */
package de.elbetec.gg.login;

import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YButton;

public final class PasswordRememberListener implements i2.c, i2.d_2 {
    public final int kind;
    public final PasswordRememberController controller;

    public PasswordRememberListener(PasswordRememberController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

	@Override
	public void b(Object input) {
        switch (kind) {
            case 0: PasswordRememberController.onNewPasswordClick(this.controller, (YButton)input);
                break;
            default: PasswordRememberController.onPopUpClosed(this.controller, (PopUp.ClickType)input);
		}
	}

    @Override
	public Object apply(Object input) {
        switch (kind) {
            case 1: return PasswordRememberController.validateAndRequestReset(this.controller, (YButton)input);
            default: return PasswordRememberController.processServerResponse(this.controller, (RxParcel)input);
        }
	}
}
