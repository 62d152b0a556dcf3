// Stands in for RxJava 3's Predicate under an invented name (method matches)
package reactive;

@SuppressWarnings("rawtypes")
public interface Action extends i2.e_2 {
    boolean matches(Object value) throws Throwable;

    @Override
    default boolean d(Object value) throws Throwable {
        return matches(value);
    }
}
