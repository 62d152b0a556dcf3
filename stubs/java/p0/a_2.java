// Stand-in for datatransport's PriorityMapping under its obfuscated name: a(priority) = toInt.
package p0;

public class a_2 {

    public static int a(Enum<?> priority) {
        return priority.ordinal();
    }
}
