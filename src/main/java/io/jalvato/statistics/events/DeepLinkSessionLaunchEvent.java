/*
 * Session-start deep link event of category 9162 that sets the session ID just before sending. Its
 * only payload field is the deep link URI. It shares the deep link sendability filter with the
 * other deep link events.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkSessionLaunchEvent extends Event {
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;
    private String deeplinkUri;

    public DeepLinkSessionLaunchEvent(String deeplinkUri) {
        super();
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        // The base hook, which is empty, runs first; then the shared Config instance gets its
        // session ID set.
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }


    @Override
    public Param getEventData() {

        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        // Same filter as the other deep link events: limited tracking or a non-Jalvato link
        // under jalvato-only mode blocks it.
        return !JalvaTo.getLimitUserTracking() && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return SESSION_LAUNCH_EVENT_CATEGORY;
    }
}
