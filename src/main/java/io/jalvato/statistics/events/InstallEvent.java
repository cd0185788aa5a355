/*
 * Install event of category 9161 carrying the install time, the referrer string, and the referrer
 * click and install-begin times. The session ID is set before sending, and a BatchEvent is handed
 * to the tracker afterwards. Sendability uses only the base class check on limited tracking.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;

public class InstallEvent extends Event {
    private static final int EVENT_CATEGORY = 9161;
    private String referrer;
    private long installBeginTimestampSeconds;
    private long referrerClickTimestampSeconds;
    private long installTime;

    public InstallEvent(String referrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds, long installTime) {
        super();
        this.referrer = referrer;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installTime = installTime;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }

    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();
        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }

    @Override
    public Param getEventData() {
        Param param = new Param();
        param.put("systemInstallTimestamp", installTime);
        param.maybePut("googleReferrer",  referrer);
        // A zero means the time is unknown and the key is omitted; otherwise seconds become
        // milliseconds, e.g. 12 gives 12000.
        if (referrerClickTimestampSeconds != 0) param.put("systemInstallClickTimestamp", referrerClickTimestampSeconds * 1000);
        if (installBeginTimestampSeconds != 0) param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);

        return param;
    }

    /**
     * Overrides the abstract base method even without the annotation.
     */
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
