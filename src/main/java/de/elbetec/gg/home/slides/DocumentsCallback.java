/*
 * Bundles three DocumentsView callbacks in one object: b forwards loaded items, a save result, an
 * error or a chat action, isIncluded filters UserToChild relations, and e combines a user id and a
 * User into a refresh parcel. The mode chosen at construction selects the branch in b and
 * isIncluded, while e gives the same result for every mode.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.ListHelper;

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
                this.view.populateItems((RxParcel) event);
                break;
            case 2:
                this.view.saveDocumentMessage((RxParcel) event);
                break;
            case 3:
                this.view.showLoadError((Throwable) event);
                break;
            // Reached by mode 0, 4 and any other unlisted value, so the event must then be a
            // String.
            default:
                this.view.onChatActionClicked((String) event);
        }

    }

    @Override
    public boolean isIncluded(Object relation) {
        boolean included;
        switch (this.amount) {
            case 4:
                included = this.view.isClickedMemberChildRelation((UserToChild) relation);
                break;
            // Mode 4 is the only one that tests child relations; every other mode tests partner
            // relations.
            default:
                included = this.view.isClickedMemberPartnerRelation((UserToChild) relation);
        }

        return included;
    }

    @Override
    public Object e(Object userId, Object partner) {
        return this.view.buildRefreshParcel((Integer) userId, (User) partner);
    }
}
