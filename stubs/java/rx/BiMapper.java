// Stands in for RxJava 3's BiFunction under an invented name (method apply)
package rx;

@SuppressWarnings("rawtypes")
public interface BiMapper extends i2.b_2 {
    @Override
    Object apply(Object first, Object second) throws Throwable;

    @Override
    default Object e(Object first, Object second) throws Throwable {
        return apply(first, second);
    }
}
