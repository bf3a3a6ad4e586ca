/*
 * Holds a state in an AtomicReference and a callback of a chosen type, for subclasses that define
 * the transitions.
 */
package com.calroto.sdk.internal.utils.statemachine;

import java.util.concurrent.atomic.AtomicReference;

/**
*
* Abstract finite state Machine
*
*
*/
public abstract class StateMachine<Tstate, Tcallback> {
    private final AtomicReference<Tstate> state = new AtomicReference<Tstate>();

    protected Tcallback callback;

    public final StateMachine setCallback(Tcallback callback) {
        this.callback = callback;
        return this;
    }

    public final Tstate getState() {
        return state.get();
    }

    /**
     * Retries compareAndSet until it succeeds, and skips the write when newState is already
     * current; either way newState is returned.
     */
    protected final Tstate updateState(Tstate newState) {
        while (true) {
            Tstate currentState = state.get();
            if (currentState == newState || state.compareAndSet(currentState, newState))
                return newState;
        }
    }
}
