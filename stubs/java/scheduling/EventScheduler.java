// Stand-in for datatransport's DefaultScheduler: its event store and work scheduler.
package scheduling;

public class EventScheduler {

    public Object eventStore;
    public WorkScheduler workScheduler;
}
