// Stands in for RxJava 3's Function (obfuscated i2.d_2, method apply): it is an RxJava Function
package i2;

public interface d_2<T, R> extends io.reactivex.rxjava3.functions.Function<T, R> {
}
