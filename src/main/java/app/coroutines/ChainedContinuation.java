/*
 * Carries a resume value back into P1.a: m records the value in input, flags state, and calls
 * owner.a with null and this continuation, returning that call's result.
 */
package app.coroutines;

import com.google.android.gms.internal.measurement.P1;

/** Continuation that resumes the suspended call of its owner. */
public final class ChainedContinuation extends B2.c {
    public Object input;
    public int state;
    public P1 source;
    public SuspendFunction next;
    public final P1 owner;

    public ChainedContinuation(final P1 owner, final z2.d_2 a) {
        super(a);
        this.owner = owner;
    }

    @Override
    public final Object m(final Object input) {
        this.input = input;
        // OR-ing Integer.MIN_VALUE sets the sign bit while keeping the lower bits of state intact.
        this.state |= Integer.MIN_VALUE;
        return this.owner.a(null, this);
    }

}
