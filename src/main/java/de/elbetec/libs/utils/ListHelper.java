/*
 * Static helpers that walk a List in its own order and apply a caller-supplied callback to each
 * element, either for side effects, to keep the matching elements, to return the first match, or
 * to convert each one. The three nested single-method interfaces are the callback types, so
 * callers can pass lambdas.
 */
package de.elbetec.libs.utils;

import java.util.ArrayList;
import java.util.List;

public class ListHelper {

    public static <T> void each(
            List<T> list,
            ListIterator<T> iterator
    ) {
        // The callback runs once per element, in list order.
        for (T element : list)
            iterator.process(element);
    }

    public static <T> List<T> filter(
            List<T> list,
            ListFilter<T> filter
    ) {
        // A fresh list is always returned, so the input list is never changed, and an empty list
        // results when nothing matches.
        ArrayList<T> result = new ArrayList<>();
        for (T element : list)
            if (filter.isIncluded(element))
                result.add(element);
        return result;
    }

    public static <T> T find(
            List<T> list,
            ListFilter<T> filter
    ) {
        for (T element : list)
            if (filter.isIncluded(element))
                return element;
        // Null means that nothing matched, but it is also what comes back when the first matching
        // element is itself null.
        return null;
    }

    public static <T> List<T> findAll(
            List<T> list,
            ListFilter<T> filter
    ) {
        // Same result as filter; it is only a second name for it.
        return filter(list, filter);
    }

    public static <T, V> List<V> map(
            List<T> list,
            ListMapper<T, V> mapper
    ) {
        // The result has the same size and order as the input, and nulls returned by the mapper
        // are kept.
        ArrayList<V> result = new ArrayList<>();
        for (T element : list)
            result.add(mapper.convert(element));
        return result;
    }

    public interface ListIterator<T> {
        void process(T item);
    }

    public interface ListMapper<T, V> {
        V convert(T item);
    }

    public interface ListFilter<T> {
        boolean isIncluded(T item);
    }

}
