/*
 * Launch event of category 9167 with an empty payload that hands a BatchEvent to the tracker after
 * sending. It is suppressed under limited tracking and while the shared DeepLinkStatus state is
 * DEEP_LINK_CLICKED.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;

public class LaunchEvent extends Event {
    private static final int EVENT_CATEGORY = 9167;

    public LaunchEvent() {
        super();
    }

    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking() && DeepLinkStatus.getInstance().getState() != DeepLinkStatus.State.DEEP_LINK_CLICKED;
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    /**
     * The batch is offered after this event is sent; BatchEvent.canBeSent decides whether it goes
     * out.
     */
    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();
        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }

}
