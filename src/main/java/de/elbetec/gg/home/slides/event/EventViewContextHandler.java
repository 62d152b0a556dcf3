/*
 * Binds an EventView to an Android Context for callbacks that need the context, such as sending
 * text, sharing, and creating or opening an exported PDF. The branch chooses between two view
 * methods for each interface.
 */
package de.elbetec.gg.home.slides.event;

import android.content.Context;

import de.elbetec.libs.layout.YButton;

// Callback bound to an EventView and Context; branch selects the handler that runs.
public final class EventViewContextHandler implements rx.Mapper, rx.RxConsumer {
    public final int branch;
    public final EventView view;
    public final Context context;

    public EventViewContextHandler(EventView view, Context context, int branch) {
        this.branch = branch;
        this.view = view;
        this.context = context;
    }

    @Override
    public Object apply(Object o) {
        int branch = this.branch;
        // The cast runs before the switch, so any branch used as a mapper must receive a YButton.
        YButton button = (YButton) o;
        switch (branch) {
            case 1:
                // Branch 1 validates and sends text; every other branch creates the PDF export.
                return view.validateAndSendText(context, button);
            default:
                return view.createExportPdf(context, button);
        }
    }

    @Override
    public void accept(Object o) {
        switch (branch) {
            case 0:
                {
                    YButton button = (YButton) o;
                    // Branch 0 shares the event and expects a YButton.
                    view.shareEvent(context, button);
                    return;
                }
            default:
                {
                    String s = (String) o;
                    // Every branch other than 0 treats the payload as a String and hands it to
                    // openExportedPdf together with the context.
                    view.openExportedPdf(context, s);
                    return;
                }
        }
    }
}
