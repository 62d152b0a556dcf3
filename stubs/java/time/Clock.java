// Stand-in for datatransport's time.Clock (the code names no type for it): getTime() in milliseconds.
package time;

public interface Clock {

    long getTime();
}
