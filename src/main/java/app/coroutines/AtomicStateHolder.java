package app.coroutines;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** Holds a state object that is updated atomically through {@link #stateUpdater}. */
public final class AtomicStateHolder extends T2.b_2 {
    /**
     * This updater works only because the field is named "_state", declared volatile and has a
     * reference type; renaming the field breaks it.
     */
    public static final AtomicReferenceFieldUpdater stateUpdater;

    private volatile Object _state;

    static {
        stateUpdater = AtomicReferenceFieldUpdater.newUpdater(AtomicStateHolder.class, Object.class, "_state");
    }
}
