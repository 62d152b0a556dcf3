// Stand-in for datatransport's TransportContext under its obfuscated name: a backend name, c priority.
package f0;

import priorities.PriorityLevel;

public class j_2 {

    public final String a;
    public final PriorityLevel c;

    public j_2(String backendName, PriorityLevel priority) {
        this.a = backendName;
        this.c = priority;
    }
}
