/*
 * Permissions as bit flags: each constant's value is a bit position, toValue ORs them, e.g.
 * DOCUMENTS and CHATS give 1 | 4 = 5, and hasPermission tests one bit.
 */
package de.elbetec.gg.model;

import java.util.ArrayList;

public enum PartnerPermission {

    DOCUMENTS(0),
    CALENDAR(1),
    CHATS(2);

    public final byte value;
    PartnerPermission(int v) {
        this.value = (byte)v;
    }

    public static int toValue(ArrayList<PartnerPermission> permissions) {
        int ret = 0;
        for (PartnerPermission p: permissions) {
            ret = ret | (1 << p.value);
        }
        return ret;
    }

    public static boolean hasPermission(PartnerPermission p, int demand) {
        return (demand & (1 << p.value)) != 0;
    }


}
