// Stands in for RxJava 3's Supplier (obfuscated i2.f_2, method get): it is an RxJava Supplier
package i2;

public interface f_2<T> extends io.reactivex.rxjava3.functions.Supplier<T> {
}
