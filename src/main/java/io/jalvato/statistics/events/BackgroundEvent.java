/*
 * Defines the background event: a fixed category number and an empty data payload.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.Param;

/**
 * All of the app's screens were hidden.
 */
public class BackgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9269;

    public BackgroundEvent() {
        super();
    }

    @Override
    public Param getEventData() {
        // A fresh, empty Param on each call.
        return new Param();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
