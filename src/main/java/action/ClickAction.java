package action;

import android.content.Context;

import de.elbetec.gg.login.slides.Welcome;
import de.elbetec.libs.layout.YButton;

import i2.c;

/**
 * Consumer of the Welcome buttons' clicks, chosen by kind: 0 opens the registration, 1 the login,
 * 2 the password reminder.
 */
public final class ClickAction implements c {
    public final Context context;
    public final int kind;

    public ClickAction(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void b(Object obj) {
        // Any kind other than 0 or 1 opens the password reminder, so a new kind needs its own
        // case.
        switch (kind) {
            case 0:
                // The cast throws unless the click emits the YButton itself.
                Welcome.openRegistration(context, (YButton) obj);
                return;
            case 1:
                Welcome.openLogin(context, (YButton) obj);
                return;
            default:
                Welcome.openPasswordRemember(context, (YButton) obj);
        }
    }
}
