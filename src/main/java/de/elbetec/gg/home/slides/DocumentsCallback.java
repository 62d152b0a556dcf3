package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.ListHelper;

/**
 * One mode value drives two switches: b uses 1 to populate, 2 to save, 3 for the error and any
 * other value for a chat action; isIncluded uses 4 for the child relation and any other value for
 * the partner relation. e ignores the mode.
 */
public final class DocumentsCallback implements i2.b_2, i2.c, ListHelper.ListFilter {
    public final DocumentsView view;
    public final int amount;

    public DocumentsCallback(DocumentsView owner, int mode) {
        this.amount = mode;
        this.view = owner;
    }

    @Override
    public void b(Object event) {
        switch (this.amount) {
            case 1:
                DocumentsView.populateItems(this.view, (RxParcel) event);
                break;
            case 2:
                DocumentsView.saveDocumentMessage(this.view, (RxParcel) event);
                break;
            case 3:
                DocumentsView.showLoadError(this.view, (Throwable) event);
                break;
            default:
                DocumentsView.onChatActionClicked(this.view, (String) event);
        }

    }

    @Override
    public boolean isIncluded(Object relation) {
        boolean included;
        switch (this.amount) {
            case 4:
                included = DocumentsView.isClickedMemberChildRelation(this.view, (UserToChild) relation);
                break;
            default:
                included = DocumentsView.isClickedMemberPartnerRelation(this.view, (UserToChild) relation);
        }

        return included;
    }

    @Override
    public Object e(Object userId, Object partner) {
        return DocumentsView.buildRefreshParcel(this.view, (Integer) userId, (User) partner);
    }
}
