// Stand-in for datatransport's Priority.
package encoding;

public enum DeliveryPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
