/*
 * ListHelper filter that decides for each Child whether to keep it, delegating to EventView's
 * static checks against the bound EventToChild. Branch 0 tests whether the child is linked, and
 * any other branch tests whether it belongs to the event.
 */
package de.elbetec.gg.home.slides.event;

import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.libs.utils.ListHelper;

// List filter bound to an EventToChild; branch selects the check that runs.
public final class EventChildFilter implements ListHelper.ListFilter {
    public final int branch;
    public final EventToChild child;

    public EventChildFilter(EventToChild child, int branch) {
        this.branch = branch;
        this.child = child;
    }

    @Override
    public final boolean isIncluded(Object o) {
        // Each element is cast to Child, so the filtered list must hold only Child objects or a
        // ClassCastException escapes.
        switch (branch) {
            case 0:
                return EventView.isLinkedChild(child, (Child) o);
            default:
                return EventView.isEventChild(child, (Child) o);
        }
    }
}
