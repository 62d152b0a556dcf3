package u2;

// Stands in for RxJava 3's PublishSubject under an invented name (u2.DateSubject)
public class DateSubject<T> extends d_2<T> {
    public void emit(T value) {
        onNext(value);
    }
}
