// Stand-in for datatransport's SynchronizationGuard.CriticalSection (third name).
package synchronization;

public interface CriticalSection extends sync.GuardedTask {
}
