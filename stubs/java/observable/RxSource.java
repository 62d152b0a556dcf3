// Stands in for RxJava 3's ObservableSource under an invented name; every one is an f2.b_2
package observable;

public interface RxSource<T> extends f2.c {
}
