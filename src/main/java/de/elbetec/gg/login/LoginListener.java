/*
 * Adapts LoginController to the i2 callbacks, with kind choosing the target. In b, 0 calls
 * applyFieldChanges and any other kind calls finishAfterLogin. In apply, 1 calls validateLogin, 2
 * calls checkLoginResponse and any other kind calls closePopUp. Each input is cast to the chosen
 * method's parameter type, so a kind must match the items of the stream it is attached to, or the
 * cast fails.
 */
package de.elbetec.gg.login;

import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

public final class LoginListener implements i2.c, i2.d_2 {
    public final int kind;
    public final LoginController controller;

    public LoginListener(LoginController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

	@Override
	public void b(Object input) {
        switch (kind) {
            case 0: this.controller.applyFieldChanges((Field)input);
                break;
            default: this.controller.finishAfterLogin((RxParcel)input);
		}
	}

    @Override
	public Object apply(Object input) {
        switch (kind) {
            case 1: return this.controller.validateLogin((YButton)input);
            case 2: return this.controller.checkLoginResponse((RxParcel)input);
            default: return this.controller.closePopUp((PopUp.ClickType)input);
        }
	}
}
