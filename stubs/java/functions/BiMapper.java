// Stands in for RxJava 3's BiFunction under an invented name; implementers give combine or map
package functions;

@SuppressWarnings("rawtypes")
public interface BiMapper extends i2.b_2 {
    /**
     * Implementers must override combine or map, because with neither the two defaults call each
     * other until StackOverflowError.
     */
    default Object combine(Object first, Object second) throws Throwable {
        return map(first, second);
    }

    default Object map(Object first, Object second) throws Throwable {
        return combine(first, second);
    }

    @Override
    default Object e(Object first, Object second) throws Throwable {
        return combine(first, second);
    }
}
