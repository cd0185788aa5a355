/*
 * First-launch deep link event of category 9163 that carries the deep link URI plus install
 * timestamps. The session ID is set before sending. Once the event is sent, it hands a BatchEvent
 * to the tracker, and that batch's own checks decide whether it goes out. Sendability follows the
 * shared deep link filter on limited tracking and Jalvato-only links.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkInstallEvent extends Event {

    private static final int SESSION_FIRST_LAUNCH_EVENT_CATEGORY = 9163;
    private String deeplinkUri;
    private long installBeginTimestampSeconds;
    private long referrerClickTimestampSeconds;
    /**
     * Stored and sent unchanged, unlike the two second-based fields, which are converted to
     * milliseconds.
     */
    private long installTime;

    public DeepLinkInstallEvent(String deeplinkUri, long referrerClickTimestampSeconds, long installBeginTimestampSeconds, long installTime) {
        super();
        this.deeplinkUri = deeplinkUri;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installTime = installTime;
    }

    @Override
    public void onBeforeSendingEvent() {
        Config.getInstance().setSessionID();
    }

    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();
        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }

    @Override
    public Param getEventData() {
        Param param = new Param().put("deeplink", deeplinkUri);
        param.put("systemInstallTimestamp", installTime);
        // Seconds become milliseconds, e.g. 5 gives 5000; a zero value means no timestamp, and the
        // key is left out.
        if (referrerClickTimestampSeconds != 0) param.put("systemInstallClickTimestamp", referrerClickTimestampSeconds * 1000);
        if (installBeginTimestampSeconds != 0) param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);
        return param;
    }

    @Override
    public boolean canBeSent() {
        // When only Jalvato links are tracked, any other deep link is never sent.
        return !JalvaTo.getLimitUserTracking() && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return SESSION_FIRST_LAUNCH_EVENT_CATEGORY;
    }
}
