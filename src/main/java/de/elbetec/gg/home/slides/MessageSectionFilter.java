/*
 * Filters DocumentsView child sections by a fixed message, keeping a section when
 * matchesMessageChild for mode 0, or matchesMessagePartner for any other mode, accepts it.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.Message;
import de.elbetec.libs.utils.ListHelper;

public final class MessageSectionFilter implements ListHelper.ListFilter {
    public final int amount;
    public final Message message;

    public MessageSectionFilter(Message msg, int mode) {
        this.amount = mode;
        this.message = msg;
    }

    @Override
    public final boolean isIncluded(Object section) {
        boolean included;
        // Both branches expect a DocumentsView.ChildSection; any other item type throws
        // ClassCastException at the cast.
        switch (this.amount) {
            case 0:
                included = DocumentsView.matchesMessageChild(this.message, (DocumentsView.ChildSection) section);
                break;
            default:
                included = DocumentsView.matchesMessagePartner(this.message, (DocumentsView.ChildSection) section);
        }

        return included;
    }
}
