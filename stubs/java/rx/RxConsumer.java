// Stands in for RxJava 3's Consumer under an invented name (method accept)
package rx;

@SuppressWarnings("rawtypes")
public interface RxConsumer extends i2.c {
    @Override
    void accept(Object value) throws Throwable;

    @Override
    default void b(Object value) throws Throwable {
        accept(value);
    }
}
