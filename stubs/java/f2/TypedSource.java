// Stands in for RxJava 3's ObservableSource<T> with its item type (free name): an f2.b_2 is a TypedSource<Object>, so untyped callers (Kotlin) get T
package f2;

public interface TypedSource<T> extends c {
}
