// Stands in for RxJava 3's PublishSubject under an invented name (u2.DateSubject)
package u2;

public class DateSubject<T> extends d_2<T> {
    public void emit(T value) {
        onNext(value);
    }
}
