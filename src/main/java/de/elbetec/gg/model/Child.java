/*
 * Mutable child record; the constructor defaults id to -1 and deleted to false.
 */
package de.elbetec.gg.model;

public class Child {
    public long id;
    public String name;
    public boolean deleted;
    public Child() {
        id = -1;
        name = "";
        deleted = false;
    }
}
