// Stands in for RxJava 3's ObservableDoOnEach (obfuscated n2.m_2): doOnNext and doOnError
package n2;

@SuppressWarnings({"rawtypes", "unchecked"})
public class m_2<T> extends f2.b_2 {
    /** With the item type taken from the source, for callers without a typed receiver (Kotlin) */
    public m_2(f2.TypedSource<? extends T> source, i2.c<? super T> onNext, i2.c<? super Throwable> onError) {
        this((f2.c) source, onNext, onError);
    }

    public m_2(f2.c source, i2.c<? super T> onNext, i2.c<? super Throwable> onError) {
        super(rx(source).doOnNext((i2.c) onNext).doOnError(onError));
    }
}
