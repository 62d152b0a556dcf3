// Stands in for RxJava 3's BehaviorSubject made with a default, under an invented name
package subjects;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class UserSubject<T> extends u2.e_2<T> {
    public UserSubject(T defaultValue) {
        super(BehaviorSubject.createDefault(defaultValue));
    }

    public void emit(T value) {
        onNext(value);
    }
}
