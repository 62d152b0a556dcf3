/*
 * Holds a user's profile, session tokens and lists of children, partners and user-to-child
 * relations, and works out derived views from them. The two child queries compare each child's id
 * with the childId of every relation. A relation whose userId differs from this user's id counts
 * as a link to another user. Login state comes from accessToken and uuid. Partner deletion state
 * comes from the partner's deletedAt string, checked against a 14-day window from the current
 * time.
 */
package de.elbetec.gg.model;

import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User {
    public Long    id;
    public String  uuid;
    public String  first_name   = "";
    public String  last_name    = "";
    public String  email        = "";
    public String  password     = "";
    public String  refreshToken;
    public String  accessToken;
    public Date    accessTokenExpiryDate = new Date();
    public String  deletedAt = "";


    public List<Child>      children   = new ArrayList<>();
    public List<Partner>    partners   = new ArrayList<>();
    /**
     * Relations are matched to children only by childId, so this list can hold links of other
     * users to the same child.
     */
    public List<UserToChild> relations = new ArrayList<>();

    public List<String>  stateSymbols = new ArrayList<>();

    public String getFullName() {
        // With the default empty names this returns a single space.
        return first_name + " " + last_name;
    }

    public String publicKey;


    // Returns the non-deleted children that have no deleted relation
    // and are related to at least one other user
    public List<de.elbetec.gg.model.Child> connectedChildren() {
        List<de.elbetec.gg.model.Child> result;

        result = new ArrayList<>();
        for (de.elbetec.gg.model.Child child: ListHelper.filter(children, item -> User.isNotDeleted(item))) {
            if (ListHelper.filter(relations, userToChild -> User.isDeletedRelationOf(child, userToChild)).size() == 0) {
                // Example: with id 1 and relations (user 1, child 5) and (user 2, child 5), child
                // 5 is kept; with only the first relation it is dropped.
                if (0 != ListHelper.filter(relations, userToChild -> linkedToOtherUser(child, userToChild)).size())
                    result.add(child);
            }
        }
        return result;
    }

    public List<de.elbetec.gg.model.Child> getNotConnectedChildren() {
        List<de.elbetec.gg.model.Child> result;

        result = new ArrayList<>();
        // Without a positive id the relation check is skipped and every child is returned,
        // including deleted ones.
        if (null != id && id > 0) {
            for (Child child_: children) {
                if (child_.deleted) continue;
                // Unlike connectedChildren, deleted relations are not ignored here: any relation
                // of the child to another user, deleted or not, keeps the child out.
                if (0 == ListHelper.filter(relations, userToChild -> matchesOtherUser(child_, userToChild)).size()) result.add(child_);
            }
        } else {
            result.addAll(children);
        }
        return result;
    }

    public boolean isLoggedIn() {
        return (null != accessToken);
    }

    public boolean isRegistered() {
        // isLoggedIn needs only a token, while this also needs a uuid.
        return null != accessToken && null != uuid;
    }

    public String metadata;

    private static boolean isNotDeleted(Child child) {
        return ! child.deleted;
    }

    private boolean matchesOtherUser(Child connectedChild, UserToChild userToChild) {
        return userToChild.childId == connectedChild.id && userToChild.userId != this.id;
    }

    private boolean linkedToOtherUser(Child childNotDeleted, UserToChild userToChild) {
        // Same test as matchesOtherUser: the relation points at this child but belongs to a
        // different user id.
        return userToChild.childId == childNotDeleted.id && userToChild.userId != this.id;
    }

    private static boolean isDeletedRelationOf(Child child, UserToChild userToChild) {
        return userToChild.childId == child.id && userToChild.deleted;
    }

    /**
     * An empty deletedAt, or one that DateHelper.parse returns null for, counts as not deleted.
     * Otherwise the partner counts as deleted only after deletion plus 14 days: deleted at noon on
     * the 1st, this turns true after noon on the 15th.
     */
    public boolean isPartnerDeleted(Partner partner) {
        if(!partner.deletedAt.isEmpty()){
            Date deletedAtDate = DateHelper.parse(partner.deletedAt, GGConstants.jsonFormat, DateHelper.timezone_UTC);
            if(deletedAtDate != null)
                return new Date().after(DateHelper.addDays(deletedAtDate, 14));
        }
        return false;
    }

    /**
     * Returns true while now is before deletion plus 14 days, which is the reverse of
     * isPartnerDeleted. At the exact boundary instant both methods return false.
     */
    public boolean shouldWarnPartnerDeleted(Partner partner) {
        if(!partner.deletedAt.isEmpty()){
            Date deletedAtDate = DateHelper.parse(partner.deletedAt, GGConstants.jsonFormat, DateHelper.timezone_UTC);
            if(deletedAtDate != null)
                return new Date().before(DateHelper.addDays(deletedAtDate, 14));
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer result;
        // Only whether an access token exists is printed, never the token itself.
        result = new StringBuffer("User ").append(getFullName()).append(" email: ").append(email).append(" uuid: ").append(uuid).append(" token: ").append(null != accessToken);
        return result.toString();
    }
}
