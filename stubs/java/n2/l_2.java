// Stands in for RxJava 3's ObservableDoOnEach.DoOnEachObserver (obfuscated n2.l_2): items pass RxJava's doOnNext/doOnError/doOnComplete/doAfterTerminate to the observer
package n2;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.subjects.UnicastSubject;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"rawtypes", "unchecked"})
public class l_2<T> implements f2.d<T>, g2.b_2 {
    private final UnicastSubject<T> relay = UnicastSubject.create();
    private final AtomicReference<Disposable> upstream = new AtomicReference<>();

    protected l_2(f2.d<?> observer, ObservableTransformer<T, ?> chain) {
        // The downstream observer is subscribed here, at construction, so it gets onSubscribe at
        // once; RxJava's DoOnEachObserver passes onSubscribe on only from its own onSubscribe.
        chain.apply(relay.doOnDispose(this::dispose)).subscribe((Observer) observer);
    }

    public l_2(f2.d<? super T> observer, i2.c<? super T> onNext, i2.c<? super Throwable> onError,
            i2.a onComplete, i2.a onAfterTerminate) {
        this(observer, (Observable<T> items) -> items.doOnNext((i2.c) onNext).doOnError(onError)
                .doOnComplete(onComplete).doAfterTerminate(onAfterTerminate));
    }

    @Override
    public void onSubscribe(Disposable d) {
        DisposableHelper.setOnce(upstream, d);
    }

    @Override
    public void onNext(T value) {
        relay.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        relay.onError(error);
    }

    @Override
    public void onComplete() {
        relay.onComplete();
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(upstream);
    }

    @Override
    public boolean isDisposed() {
        return DisposableHelper.isDisposed(upstream.get());
    }
}
