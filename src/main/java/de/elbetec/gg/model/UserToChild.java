/*
 * Links one user id to one child id; -1 marks an unset id.
 */
package de.elbetec.gg.model;

public class UserToChild {
    public long   userId = -1;
    public long   childId = -1;
    public int    settings = 7;
    public String key;
    public boolean deleted = false;
}
