// Stands in for RxJava 3's PublishSubject (obfuscated u2.d_2): hands on to RxJava's PublishSubject
package u2;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class d_2<T> extends e_2<T> {
    public d_2() {
        super(PublishSubject.create());
    }

    protected d_2(Subject<Object> subject, Observable<Object> view) {
        super(subject, view);
    }

    /** onNext */
    public void k(T value) {
        onNext(value);
    }
}
