// Stands in for RxJava 3's ObservableInterval under an invented name
package operators;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public class TimedObservable extends f2.b_2 {
    public TimedObservable(long initialDelay, long period, TimeUnit unit) {
        super(Observable.interval(initialDelay, period, unit));
    }
}
