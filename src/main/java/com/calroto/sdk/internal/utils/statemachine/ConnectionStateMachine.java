/*
 * Tracks a connection through four states under one lock. Each transition method reads the current
 * state. Only when the move is allowed does it call the matching callback and then store the new
 * state; otherwise it returns the current state unchanged, with no callback. setCallback must be
 * called before any transition that fires a callback, since the constructor sets the starting
 * state without calling one.
 */
package com.calroto.sdk.internal.utils.statemachine;

public class ConnectionStateMachine extends StateMachine<ConnectionStateMachine.State, ConnectionStateMachine.Callback> {

    public enum State {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        CONNECTED;

        /**
         * Returns an array the caller may modify without affecting the enum.
         */
        public static State[] copyValues() {
            return State.values().clone();
        }
    }

    public interface Callback {
        void onConnected();
        void onDisconnected();
        void onConnecting();
        void onDisconnecting();
        void onDisconnectFinished();
    }

    /**
     * Serialises each transition's read, callback and update, so two connect() calls from
     * DISCONNECTED fire onConnecting once and both return CONNECTING.
     */
    private final Object lock = new Object();

    public ConnectionStateMachine(boolean isConnected) {
        if (isConnected) {
            updateState(State.CONNECTED);
        } else {
            updateState(State.DISCONNECTED);
        }
    }

    public final State connect() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case DISCONNECTED:
                    // The callback runs before updateState, so getState inside onConnecting still
                    // reports DISCONNECTED.
                    callback.onConnecting();
                    return updateState(State.CONNECTING);
            }
            return currentState;
        }
    }

    public final State disconnect() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case CONNECTED:
                // A connect still in progress can be abandoned this way; both paths stay in
                // DISCONNECTING until finishDisconnect.
                case CONNECTING:
                    callback.onDisconnecting();
                    return updateState(State.DISCONNECTING);
            }
            return currentState;
        }
    }

    public final State markConnected() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case CONNECTING:
                    callback.onConnected();
                    return updateState(State.CONNECTED);
            }
            return currentState;
        }
    }

    public final State cancelConnect() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case CONNECTING:
                    // Unlike the other transitions, this one fires no callback.
                    return updateState(State.DISCONNECTED);
            }
            return currentState;
        }
    }

    public final State dropConnection() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case CONNECTED:
                    callback.onDisconnected();
                    return updateState(State.DISCONNECTED);
            }
            return currentState;
        }
    }

    public final State finishDisconnect() {
        synchronized (lock) {
            State currentState = getState();
            switch (currentState) {
                case DISCONNECTING:
                    callback.onDisconnectFinished();
                    return updateState(State.DISCONNECTED);
            }
            return currentState;
        }
    }
}
