// Stands in for an R8-merged family of RxJava 3 operators (obfuscated n2.k_2): kind 1 map, kinds 2 and 3 onErrorReturn, source alone hide
package n2;

import io.reactivex.rxjava3.core.Observable;

@SuppressWarnings({"rawtypes", "unchecked"})
public class k_2<T> extends f2.b_2 {
    /** With the item type taken from the source, for callers without a typed receiver (Kotlin) */
    public k_2(f2.TypedSource<? extends T> source, i2.d_2<? super T, ?> fn, int kind) {
        this((f2.c) source, fn, kind);
    }

    public k_2(f2.c source, i2.d_2<? super T, ?> fn, int kind) {
        super(kind == 1 ? rx(source).map((i2.d_2) fn) : rx(source).onErrorReturn((i2.d_2) fn));
    }

    public k_2(f2.c source) {
        super(rx(source).hide());
    }
}
