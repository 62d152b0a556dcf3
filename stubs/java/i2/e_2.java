// Stands in for RxJava 3's Predicate (obfuscated i2.e_2, method d): it is an RxJava Predicate
package i2;

public interface e_2<T> extends io.reactivex.rxjava3.functions.Predicate<T> {
    boolean d(T value) throws Throwable;

    @Override
    default boolean test(T value) throws Throwable {
        return d(value);
    }
}
