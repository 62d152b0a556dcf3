// Stands in for RxJava 3's PublishSubject under an invented name (reactive.DateSubject)
package reactive;

public class DateSubject<T> extends u2.d_2<T> {
    public void emit(T value) {
        onNext(value);
    }
}
