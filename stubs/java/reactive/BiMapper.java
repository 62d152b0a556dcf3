// Stands in for RxJava 3's BiFunction under an invented name (method combine)
package reactive;

@SuppressWarnings("rawtypes")
public interface BiMapper extends i2.b_2 {
    Object combine(Object first, Object second) throws Throwable;

    @Override
    default Object e(Object first, Object second) throws Throwable {
        return combine(first, second);
    }
}
