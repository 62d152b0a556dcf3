/*
 * Stateless dispatcher that lets one class stand in for static callbacks from the login, password,
 * registration, event and form-field screens, wherever a mapper, bi-mapper, condition, consumer,
 * layout configurator or list mapper is expected. Branch numbers form one shared space across all
 * six interfaces. Each method handles only its own subset and sends every unlisted value to its
 * default case. As a result, a branch meant for one interface still produces a result if the
 * object is called through another. For example, branch 4 calls styleInfoButtonLayout through
 * configure but checkLoginStatus through apply.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.login.EnterNewPasswordController;
import de.elbetec.gg.login.LoginController;
import de.elbetec.gg.login.PasswordRememberController;
import de.elbetec.gg.login.RegistrationController;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.buttons.ColorDotButton;
import de.elbetec.gg.ui.formrenderer.fields.CaptionWithInfoView;
import de.elbetec.gg.ui.formrenderer.fields.CheckboxFieldView;
import de.elbetec.gg.ui.formrenderer.fields.ColorpickerFieldView;
import de.elbetec.gg.ui.formrenderer.fields.DatepickerFieldView;
import de.elbetec.gg.ui.formrenderer.fields.MultiselectFieldView;
import de.elbetec.gg.ui.formrenderer.fields.RadioboxCheckFieldView;
import de.elbetec.gg.ui.formrenderer.fields.RadioboxFieldView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.ListHelper;

// Shared static callback across several screens; branch selects the handler that runs.
public final class EventMappingHandler implements rx.BiMapper, rx.Condition, YLayout.YLayoutConfigurator, rx.Mapper, rx.RxConsumer, ListHelper.ListMapper {
    /**
     * Set once at construction and read by every dispatching method except convert, which ignores
     * it.
     */
    public final int branch;

    public EventMappingHandler(int branch) {
        this.branch = branch;
    }

    @Override
    public Object apply(Object o) {
        switch (branch) {
            case 6:
                return EnterNewPasswordController.handleResetResponse((RxParcel) o);
            case 9:
                return LoginController.loginRequest((RxParcel) o);
            case 10:
                return LoginController.checkRegistration((RxParcel) o);
            case 11:
                // Branch 11 is the only apply case that takes a String rather than an RxParcel.
                return PasswordRememberController.requestPasswordReset((String) o);
            case 13:
                return RegistrationController.registerUser((RxParcel) o);
            default:
                // Covers branch 14 and every other unlisted value, so it must receive an RxParcel.
                return RegistrationController.checkLoginStatus((RxParcel) o);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 7:
                EnterNewPasswordController.cleanLocalKeys((RxParcel) o);
                return;
            case 8:
                LoginController.toggleSecureField((Field) o);
                return;
            default:
                // Every branch except 7 and 8 ends up here and expects a Field.
                RegistrationController.updateSecureFields((Field) o);
                return;
        }
    }

    @Override
    public void configure(YLayout layout) {
        // Cases span 4–28. Branch 29, and any unlisted value including 0–3, falls through to
        // RadioboxFieldView.styleRow.
        switch (branch) {
            case 4:
                EventView.styleInfoButtonLayout(layout);
                return;
            case 5:
                EnterNewPasswordController.configureLayout(layout);
                return;
            case 16:
                ColorDotButton.applyDotStyle(layout);
                return;
            case 17:
                CaptionWithInfoView.configureRowLayout(layout);
                return;
            case 18:
                CaptionWithInfoView.styleIconLayout(layout);
                return;
            case 19:
                CheckboxFieldView.styleFieldBar(layout);
                return;
            case 20:
                ColorpickerFieldView.stylePaddedLayout(layout);
                return;
            case 21:
                ColorpickerFieldView.styleMarginLayout(layout);
                return;
            case 22:
                ColorpickerFieldView.styleRowLayout(layout);
                return;
            case 23:
                DatepickerFieldView.styleFieldBar(layout);
                return;
            case 24:
                DatepickerFieldView.styleCaption(layout);
                return;
            case 25:
                MultiselectFieldView.styleRow(layout);
                return;
            case 26:
                MultiselectFieldView.styleIcon(layout);
                return;
            case 27:
                RadioboxCheckFieldView.styleRow(layout);
                return;
            case 28:
                RadioboxCheckFieldView.styleIcon(layout);
                return;
            default:
                RadioboxFieldView.styleRow(layout);
                return;
        }
    }

    @Override
    public Object convert(Object o) {
        // Ignores branch and returns the element's string form; a null element throws
        // NullPointerException.
        return o.toString();
    }

    @Override
    public boolean test(Object o) {
        int branch = this.branch;
        // The cast happens before the switch, so every branch used as a condition must receive a
        // PopUp.ClickType.
        PopUp.ClickType type = (PopUp.ClickType) o;
        switch (branch) {
            case 1:
                // Branch 1 passes when the click is OK or checked; every other branch passes only
                // on an OK click.
                return EventView.isOkOrChecked(type);
            default:
                return EventView.isOkClick(type);
        }
    }

    @Override
    public Object apply(Object o, Object o1) {
        switch (branch) {
            case 0:
                // Branch 0 combines a parcel with the user, while any other branch builds a delete
                // parcel from a click type and user, so the first argument's type depends on
                // branch.
                return EventView.attachUserToParcel((RxParcel) o, (User) o1);
            default:
                return EventView.createDeleteParcel((PopUp.ClickType) o, (User) o1);
        }
    }
}
