/*
 * Immutable holder of one State, fixed by the constructor and returned unchanged by getState; null
 * is stored as given.
 */
package com.torterex.wsdk.domain.camera.operation.internal;

/**
 * The camera's BLE pairing state, as BlePairStatusCommand reads it.
 */
public class BlePairStatus {

    /**
     * The states (their values are not in the tree).
     */
    public enum State {
    }

    private final State state;

    public BlePairStatus(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
