/*
 * Session launch event of category 9160 with an empty payload that sets the session ID before
 * sending. It is blocked under limited tracking or while DeepLinkStatus is DEEP_LINK_CLICKED, the
 * same rule LaunchEvent applies.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;

public class SessionLaunchEvent extends Event{
    private static final int EVENT_CATEGORY = 9160;

    public SessionLaunchEvent(){
        super();
   }

    @Override
    public Param getEventData() {
        return new Param();
    }

    /**
     * Reads the DeepLinkStatus singleton's state at call time, so the result can change between
     * calls.
     */
    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking() && DeepLinkStatus.getInstance().getState() != DeepLinkStatus.State.DEEP_LINK_CLICKED;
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
