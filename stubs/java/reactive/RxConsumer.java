// Stands in for RxJava 3's Consumer under an invented name (method consume)
package reactive;

@SuppressWarnings("rawtypes")
public interface RxConsumer extends i2.c {
    void consume(Object value) throws Throwable;

    @Override
    default void b(Object value) throws Throwable {
        consume(value);
    }
}
