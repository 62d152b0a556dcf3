// Stands in for RxJava 3's Consumer under an invented name (method handle)
package functions;

@SuppressWarnings("rawtypes")
public interface ValueHandler extends i2.c {
    void handle(Object value) throws Throwable;

    @Override
    default void b(Object value) throws Throwable {
        handle(value);
    }
}
