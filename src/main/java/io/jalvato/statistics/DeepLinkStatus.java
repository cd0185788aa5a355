package io.jalvato.statistics;

import io.jalvato.internal.ObserverListWithState;

/**
 * Whether a deep link has been clicked in this run; launch events are held back while it has.
 */
public class DeepLinkStatus extends ObserverListWithState<DeepLinkStatus.State> {
    public enum State {
        NONE,
        DEEP_LINK_CLICKED,
    }

    private static DeepLinkStatus instance;

    public static synchronized DeepLinkStatus getInstance() {
        if (instance == null) {
            instance = new DeepLinkStatus();
        }
        return instance;
    }

    private DeepLinkStatus() {
        this.previousState = State.NONE;
        this.currentState = State.NONE;
    }
}
