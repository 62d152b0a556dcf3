// Stands in for RxJava 3's ObservableSource under an invented name; every one is an f2.b_2
package reactive;

public interface ObservableSource<T> extends f2.c {
}
