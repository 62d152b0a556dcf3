// Stands in for RxJava 3's BiFunction (obfuscated i2.b_2, method e): it is an RxJava BiFunction
package i2;

public interface b_2<T1, T2, R> extends io.reactivex.rxjava3.functions.BiFunction<T1, T2, R> {
    R e(T1 first, T2 second) throws Throwable;

    @Override
    default R apply(T1 first, T2 second) throws Throwable {
        return e(first, second);
    }
}
