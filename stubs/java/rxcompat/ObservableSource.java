// Stands in for io.reactivex.rxjava3.core.ObservableSource where YButton names it; every one is an f2.b_2
package rxcompat;

public interface ObservableSource<T> extends f2.c {
}
