/*
 * Stores each resumed value and calls owner.invoke with null and this continuation, returning
 * invoke's result unchanged.
 */
package app.coroutines;

/** Continuation that resumes the suspended call of its owner. */
public final class OwnerContinuation extends B2.c {
    public MutableState holder;
    public Object first;
    public Object value;
    public int state;
    public final MutableState owner;

    public OwnerContinuation(final MutableState owner, final z2.d_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(final Object value) {
        this.value = value;
        // OR with Integer.MIN_VALUE sets the sign bit of state without clearing its lower bits.
        this.state |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }

}
