/*
 * Foreground session event of category 9166 with an empty payload. It sets the session ID on the
 * shared Config before sending and relies on the base limited-tracking check.
 */
package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.internal.Param;

public class SessionForgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9166;

    public SessionForgroundEvent() {
        super();
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

}
