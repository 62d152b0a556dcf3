// Stands in for an R8-merged family of RxJava 3 operators under an invented name (as n2.k_2; the code uses kind 1, map)
package operators;

public class ConcatOperator extends n2.k_2<Object> {
    public ConcatOperator(f2.c source, i2.d_2<Object, ?> fn, int kind) {
        super(source, fn, kind);
    }
}
