/*
 * Routes RegistrationController's stream callbacks by kind through its static entry points. In b,
 * 0 refreshes the layout after a field change and any other kind ends the flow through
 * checksFinished. In apply, 1 submits the form, 2 handles the registration result, 3 logs in after
 * success, and any other kind saves the password and runs the check.
 */
package de.elbetec.gg.login;

import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;

public final class RegistrationListener implements i2.c, i2.d_2 {
    public final int kind;
    public final RegistrationController controller;

    public RegistrationListener(RegistrationController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

	@Override
	public void b(Object input) {
        switch (kind) {
            case 0: RegistrationController.onFieldsChanged(this.controller, (Field)input);
                break;
            default: RegistrationController.onChecksFinished(this.controller, (RxParcel)input);
		}
	}

	@Override
	public Object apply(Object input) {
        switch (kind) {
            case 1: return RegistrationController.onSubmitClick(this.controller, (YButton)input);
            case 2: return RegistrationController.onRegistrationResult(this.controller, (RxParcel)input);
            case 3: return RegistrationController.loginAfterSuccess(this.controller, (RxParcel)input);
            default: return RegistrationController.savePasswordAndCheck(this.controller, (RxParcel)input);
        }
	}
}
