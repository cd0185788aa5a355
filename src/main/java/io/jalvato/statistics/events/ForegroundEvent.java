package io.jalvato.statistics.events;

import io.jalvato.internal.Param;

/**
 * The app came back to the foreground within the session time-out, so the session goes on.
 */
public class ForegroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9165;

    public ForegroundEvent() {
        super();
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
