package f2;

// Stands in for RxJava 3's ObservableSource<T> with its item type (free name f2.TypedSource): an f2.b_2 is a
// TypedSource<Object>, so callers without a typed receiver (Kotlin) get the item type from the source
public interface TypedSource<T> extends c {
}
