// Stand-in for datatransport's SynchronizationGuard.CriticalSection (second name).
package sync;

public interface GuardedSection extends GuardedTask {
}
