// Stands in for RxJava 3's BehaviorSubject made with a default (obfuscated u2.b_2)
package u2;

public class b_2<T> extends subjects.UserSubject<T> {
    public b_2(T defaultValue) {
        super(defaultValue);
    }

    /** onNext */
    public void k(T value) {
        onNext(value);
    }
}
