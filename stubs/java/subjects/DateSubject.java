// Stands in for RxJava 3's PublishSubject under an invented name; observers holds one entry per subscription
package subjects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class DateSubject extends u2.d_2<Object> {
    /**
     * Holds one plain Object per subscriber, not PublishSubject's own disposables; doFinally
     * removes it on dispose or termination.
     */
    public final AtomicReference<Object[]> observers;

    public DateSubject() {
        this(PublishSubject.create(), new AtomicReference<>(new Object[0]));
    }

    private DateSubject(PublishSubject<Object> subject, AtomicReference<Object[]> observers) {
        super(subject, Observable.defer(() -> {
            Object entry = new Object();
            return subject.doOnSubscribe(d -> observers.getAndUpdate(all -> append(all, entry)))
                    .doFinally(() -> observers.getAndUpdate(all -> Arrays.stream(all).filter(o -> o != entry).toArray()));
        }));
        this.observers = observers;
    }

    private static Object[] append(Object[] all, Object entry) {
        Object[] more = Arrays.copyOf(all, all.length + 1);
        more[all.length] = entry;
        return more;
    }

    public void emit(Object value) {
        onNext(value);
    }
}
