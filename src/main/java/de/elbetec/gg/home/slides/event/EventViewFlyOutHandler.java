/*
 * Button consumer that opens a FlyOut from an EventView: branch 0 shows the info fly-out, and any
 * other branch shows the regular fly-out.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.libs.layout.YButton;

// Button callback bound to an EventView and FlyOut; branch selects the handler that runs.
public final class EventViewFlyOutHandler implements rx.RxConsumer {
    public final int branch;
    public final EventView view;
    public final FlyOut flyOut;

    public EventViewFlyOutHandler(EventView view, FlyOut out, int branch) {
        this.branch = branch;
        this.view = view;
        this.flyOut = out;
    }

    @Override
    public final void accept(Object o) {
        int branch = this.branch;
        // The cast precedes the switch, so each branch needs a YButton payload.
        YButton button = (YButton) o;
        switch (branch) {
            case 0:
                view.showInfoFlyOut(flyOut, button);
                return;
            default:
                view.showFlyOut(flyOut, button);
                return;
        }
    }
}
