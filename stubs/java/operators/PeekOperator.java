// Stands in for RxJava 3's ObservableDoOnEach (doOnNext and doOnComplete) under an invented name, used raw
package operators;

public class PeekOperator extends CallbackOperator<Object> {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> PeekOperator(f2.c source, i2.c<? super T> onNext, i2.a onComplete) {
        super(source, (i2.c) onNext, onComplete);
    }
}
