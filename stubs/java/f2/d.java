// Stands in for RxJava 3's Observer, which the code never names (free name f2.d): it is RxJava's own Observer
package f2;

public interface d<T> extends io.reactivex.rxjava3.core.Observer<T> {
}
