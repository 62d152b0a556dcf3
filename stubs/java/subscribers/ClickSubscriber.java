// Stands in for RxJava 3's LambdaObserver under an invented name, used raw
package subscribers;

public class ClickSubscriber extends m2.c<Object> {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> ClickSubscriber(i2.c<? super T> onNext, i2.c<? super Throwable> onError, i2.a onComplete) {
        super((i2.c) onNext, onError, onComplete);
    }
}
