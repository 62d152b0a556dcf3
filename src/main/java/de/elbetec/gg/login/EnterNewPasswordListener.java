/*
 * Adapts EnterNewPasswordController to the i2 callbacks so one class can serve as several stream
 * stages. b always forwards a pop-up click to closeOnPopUp. apply chooses by kind: 0 calls
 * validateForm, 1 calls resetPassword, and any other kind calls handleRememberResponse.
 */
package de.elbetec.gg.login;

import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YButton;

public final class EnterNewPasswordListener implements i2.d_2, i2.c {
    public final int kind;
    public final EnterNewPasswordController controller;

    public EnterNewPasswordListener(EnterNewPasswordController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

	@Override
	public void b(Object input) {
        this.controller.closeOnPopUp((PopUp.ClickType)input);
	}

    @Override
	public Object apply(Object input) {
        switch (kind) {
            case 0: return this.controller.validateForm((YButton)input);
            case 1: return this.controller.resetPassword((String)input);
            default: return this.controller.handleRememberResponse((RxParcel)input);
		}
	}
}
