/*
 * Stores each resume value and re-enters function.a with null and this object, returning that
 * call's result.
 */
package app.coroutines;

/** Continuation that resumes the suspended call of its operator. */
public final class ContinuationRunner extends B2.c {
    public T2.g_2 holder;
    public Object value;
    public int label;
    public final J1.c function;

    public ContinuationRunner(final J1.c function, final z2.d_2 a) {
        super(a);
        this.function = function;
    }

    @Override
    public final Object m(final Object value) {
        this.value = value;
        // Sets only the sign bit of label; its low bits stay as they were.
        this.label |= Integer.MIN_VALUE;
        return this.function.a(null, this);
    }
}
