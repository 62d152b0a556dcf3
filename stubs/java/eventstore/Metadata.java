// Stand-in for datatransport's SQLiteEventStore.Metadata: one metadata entry of a stored event; equal
// entries are one in a set.
package eventstore;

import java.util.Objects;

public class Metadata {

    public final String key;
    public final String value;

    public Metadata(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Metadata && Objects.equals(key, ((Metadata) other).key)
                && Objects.equals(value, ((Metadata) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
