// Stand-in for datatransport's PriorityMapping: a priority's stored code is its position.
package priority;

import priorities.PriorityLevel;

public class PriorityCodes {

    public static int toValue(Enum<?> priority) {
        return priority.ordinal();
    }

    public static PriorityLevel fromCode(int code) {
        // An unknown code throws ArrayIndexOutOfBoundsException here, where datatransport throws
        // IllegalArgumentException.
        return PriorityLevel.values()[code];
    }
}
