/*
 * Saves the resume value, flags state and calls function.e with null and itself, returning what e
 * returns.
 */
package app.coroutines;

import M1.C_2;

/** Continuation that resumes the suspended call of its function. */
public final class StepContinuation extends B2.c {
    public C_2 holder;
    public Object value;
    public int state;
    public final C_2 function;

    public StepContinuation(final C_2 function, final z2.d_2 continuation) {
        super(continuation);
        this.function = function;
    }

    @Override
    public final Object m(final Object o) {
        this.value = o;
        // Only the sign bit is added; any lower bits of state survive.
        this.state |= Integer.MIN_VALUE;
        return this.function.e(null, this);
    }

}
