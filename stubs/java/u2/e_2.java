// Stands in for RxJava 3's Subject (obfuscated u2.e_2): hands on to the RxJava Subject it wraps
package u2;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.Subject;

public abstract class e_2<T> extends f2.b_2 implements f2.d<T> {
    protected final Subject<Object> subject;

    protected e_2(Subject<Object> subject) {
        this(subject, subject);
    }

    /** A subject seen by its subscribers through view, an Observable built on it. */
    protected e_2(Subject<Object> subject, Observable<Object> view) {
        super(view);
        this.subject = subject;
    }

    @Override
    public void onSubscribe(Disposable d) {
        subject.onSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        subject.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        subject.onError(error);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }
}
