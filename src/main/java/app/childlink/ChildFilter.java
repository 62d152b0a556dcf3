/*
 * Decides whether a UserToChild relation passes a list filter by handing the captured parent id
 * and user, together with the relation, to one of two static AddChildController checks.
 */
package app.childlink;

import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.libs.utils.ListHelper;

/** List filter over UserToChild relations; {@code kind} selects the AddChildController check. */
public final class ChildFilter implements ListHelper.ListFilter {

    public final int kind;
    public final long parentId;
    public final User user;

    public ChildFilter(final long a, final User b, final int ctxKind) {
        this.kind = ctxKind;
        this.parentId = a;
        this.user = b;
    }

    @Override
    public final boolean isIncluded(final Object relation) {
        // Kind 0 selects isOtherUserRelation; every other kind selects isUserChildRelation. An
        // element that is not a UserToChild throws ClassCastException.
        switch (this.kind) {
            case 0: {
                return AddChildController.isOtherUserRelation(
                        this.parentId, this.user, (UserToChild) relation);
            }
            default: {
                return AddChildController.isUserChildRelation(
                        this.parentId, this.user, (UserToChild) relation);
            }
        }
    }
}
