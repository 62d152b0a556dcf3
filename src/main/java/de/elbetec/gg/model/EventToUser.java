/*
 * Per-user record of an event's deletion flag and status byte; ids and status start at -1.
 */
package de.elbetec.gg.model;

public class EventToUser {
    public long userId = -1;
    public long eventId = -1;
    public boolean isDeleted = false;
    public byte status = -1;
}
