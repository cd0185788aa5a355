/*
 * Deep link event from an in-app touch point whose category depends on what the tracker still has
 * pending when the event is about to be sent. It is reported as a session launch (9162) by
 * default. It switches to a launch (9168) when onBeforeSendingEvent manages to cancel a pending
 * launch-type event.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class InAppTouchPointDeeplinkEvent extends Event{
    private static final int LAUNCH_EVENT_CATEGORY = 9168;
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;
    public static boolean trackJalvatoLinkOnly = false;
    private String deeplinkUri;
    private Boolean timeOut;
    /**
     * True until onBeforeSendingEvent succeeds in cancelling a 9167, 9165 or 9168 sending, so
     * getCategory called before that gives 9162.
     */
    private boolean isSession = true;

    public InAppTouchPointDeeplinkEvent(String deeplinkUri) {
        super();
        this.deeplinkUri = deeplinkUri;
    }


    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        // a pending launch-type event is replaced by this one as a launch; otherwise all pending session-type events are cancelled
        if(JalvaTo.getTracker().cancelRecentSending(9167) || JalvaTo.getTracker().cancelRecentSending(9165) || JalvaTo.getTracker().cancelRecentSending(LAUNCH_EVENT_CATEGORY)){
            isSession = false;
        }else {
            // All three cancels run here regardless of their results.
            JalvaTo.getTracker().cancelRecentSending(SESSION_LAUNCH_EVENT_CATEGORY);
            JalvaTo.getTracker().cancelRecentSending(9166);
            JalvaTo.getTracker().cancelRecentSending(9160);
        }
    }


    @Override
    public Param getEventData() {
        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking() && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return (isSession) ? SESSION_LAUNCH_EVENT_CATEGORY : LAUNCH_EVENT_CATEGORY;
    }
}
