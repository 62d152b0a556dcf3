/*
 * Links an event to a child by id; Event.loadRelations queries these rows by eventId and collects
 * their childId values. The boxed setters unbox their argument, so passing null throws
 * NullPointerException.
 */
package de.elbetec.gg.model;

public class EventToChild {

    public Long id;
    public long childId = 0;
    public long eventId = 0;

    public void setChildId(Long childId) {
        this.childId = childId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setChildId(long childId) {
        this.childId = childId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public Long getChildId() {
        return this.childId;
    }

    public Long getEventId() {
        return this.eventId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
