// Stands in for RxJava 3's OpenHashSet (obfuscated p2.f_2): hands on to RxJava's; b is its size
package p2;

import io.reactivex.rxjava3.internal.util.OpenHashSet;

public class f_2 {
    private final OpenHashSet<Object> set = new OpenHashSet<>();
    public int b;

    public boolean add(Object value) {
        boolean added = set.add(value);
        b = set.size();
        return added;
    }

    public boolean remove(Object value) {
        boolean removed = set.remove(value);
        b = set.size();
        return removed;
    }
}
