/*
 * Shutdown event of category 9260 whose sendability is decided in onBeforeSendingEvent. It goes
 * out only when the tracker reports no last event available and user tracking is not limited.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;

public class AppShutdownEvent extends Event {
    private static final int EVENT_CATEGORY = 9260;
    /**
     * Stays false until onBeforeSendingEvent runs, so canBeSent returns false before that call.
     */
    private boolean canbeSent;

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        if (JalvaTo.getTracker().isLastEventAvailable()) {
            canbeSent = false;
        } else {
            canbeSent = true;
        }
    }

    @Override
    public boolean canBeSent() {
        return canbeSent && !JalvaTo.getLimitUserTracking();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

}
