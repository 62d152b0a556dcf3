// Stand-in for datatransport's WorkScheduler (the code names no type for it): schedule(context,
// attempt, force) plans an upload for a destination.
package scheduling;

public interface WorkScheduler {

    void schedule(Object context, int attemptNumber, boolean force);
}
