// Stands in for RxJava 3's Predicate under an invented name (method test)
package functions;

@SuppressWarnings("rawtypes")
public interface Action extends i2.e_2 {
    @Override
    boolean test(Object value) throws Throwable;

    @Override
    default boolean d(Object value) throws Throwable {
        return test(value);
    }
}
