// Stand-in for datatransport's WorkInitializer: its event store and work scheduler.
package scheduling;

public class PendingWorkScheduler {

    public Object eventStore;
    public WorkScheduler workScheduler;
}
