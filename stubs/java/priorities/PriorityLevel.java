// Stand-in for datatransport's Priority (second name).
package priorities;

public enum PriorityLevel {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
