/*
 * Records the resume value in result, flags state and calls flow.run with null and this
 * continuation.
 */
package app.coroutines;

import P2.T_2;

/** Continuation that restarts the flow's collection; always reports suspension. */
public final class FlowContinuation extends B2.c {
    public FlowSource producer;
    public SuspendFunction collector;
    public AtomicStateHolder mutex;
    public T_2 channel;
    public Object item;
    public Object result;
    public int state;
    public final FlowSource flow;

    public FlowContinuation(final FlowSource flow, final z2.d_2 continuation) {
        super(continuation);
        this.flow = flow;
    }

    @Override
    public final Object m(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        // The value run returns is discarded; m answers COROUTINE_SUSPENDED on every resume.
        this.flow.run(null, this);
        return A2.a_2.COROUTINE_SUSPENDED;
    }

}
