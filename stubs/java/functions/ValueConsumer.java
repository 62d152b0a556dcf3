// Stands in for RxJava 3's Consumer under an invented name (method accept)
package functions;

public interface ValueConsumer<T> extends i2.c<T> {
    @Override
    void accept(T value) throws Throwable;

    @Override
    default void b(T value) throws Throwable {
        accept(value);
    }
}
