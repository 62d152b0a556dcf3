// Stands in for RxJava 3's ObservableDoOnEach (doOnNext and doOnComplete) under an invented name
package operators;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CallbackOperator<T> extends f2.b_2 {
    public CallbackOperator(f2.c source, i2.c<? super T> onNext, i2.a onComplete) {
        super(rx(source).doOnNext((i2.c) onNext).doOnComplete(onComplete));
    }
}
