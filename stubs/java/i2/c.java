// Stands in for RxJava 3's Consumer (obfuscated i2.c, method b): it is an RxJava Consumer
package i2;

public interface c<T> extends io.reactivex.rxjava3.functions.Consumer<T> {
    void b(T value) throws Throwable;

    @Override
    default void accept(T value) throws Throwable {
        b(value);
    }
}
