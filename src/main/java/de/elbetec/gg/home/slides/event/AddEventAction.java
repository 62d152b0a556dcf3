/*
 * Forwards a value received through the i2.c callback to one of two AddEventController methods,
 * chosen by an integer code fixed at construction, together with the stored label and flyout.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YTextView;

public final class AddEventAction implements i2.c {

    // selects which AddEventController callback receives the value
    public final int action;

    public final AddEventController controller;

    public final YTextView returnedLabel;

    public final FlyOut returnButton;

    public AddEventAction(AddEventController controller, YTextView returnedLabel, FlyOut returnButton, int i) {
        this.action = i;
        this.controller = controller;
        this.returnedLabel = returnedLabel;
        this.returnButton = returnButton;
    }

    @Override
    public final void b(Object value) {
        // Code 0 casts the value to YButton for onInfoClick; every other code, negative ones
        // included, casts it to Field, so a value of the other type throws ClassCastException.
        switch (this.action) {
            case 0:
                this.controller.onInfoClick(this.returnedLabel, this.returnButton, (YButton) value);
                return;
            default:
                this.controller.onFieldChanged(this.returnedLabel, this.returnButton, (Field) value);
                return;
        }
    }
}
