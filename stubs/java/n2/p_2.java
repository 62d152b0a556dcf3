// Stands in for RxJava 3's ObservableFilter (obfuscated n2.p_2); the code passes 0 as the merged class's kind
package n2;

@SuppressWarnings({"rawtypes", "unchecked"})
public class p_2<T> extends f2.b_2 {
    /** With the item type taken from the source, for callers without a typed receiver (Kotlin) */
    public p_2(f2.TypedSource<? extends T> source, i2.e_2<? super T> predicate, int kind) {
        this((f2.c) source, predicate, kind);
    }

    public p_2(f2.c source, i2.e_2<? super T> predicate, int kind) {
        super(rx(source).filter((i2.e_2) predicate));
    }
}
