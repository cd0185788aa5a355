/*
 * Deep link event whose category is chosen at send time: onBeforeSendingEvent stores the tracker's
 * delayEvent result, and both getCategory and getEventData switch on it. A first-launch result
 * yields category 9163 with install timestamps, a launch-type result yields 9168, and anything
 * else yields 9162 with only the deep link. After sending, it asks the tracker to delete the last
 * event. Both switches read eventCategory, so they must be called after onBeforeSendingEvent.
 */
package io.jalvato.statistics.events;

import android.content.Context;

import co.ab180.internal.util.PackageUtils;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;

public class FirebaseDeeplinkEvent extends Event{
    private static final int LAUNCH_EVENT_CATEGORY = 9168;
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;
    private static final int SESSION_FIRST_LAUNCH_EVENT_CATEGORY = 9163;

    private String deeplinkUri;
    private Boolean timeOut;
    private long installTime;
    /**
     * Defaults to 0 until onBeforeSendingEvent runs; getCategory maps 0 to
     * SESSION_LAUNCH_EVENT_CATEGORY, and getEventData maps it to the deep-link-only payload.
     */
    int eventCategory;

    public FirebaseDeeplinkEvent(Context context, String deeplinkUri) {
        super();
        // Install time is read once here at construction, not at send time.
        this.installTime = PackageUtils.getFirstInstallTime(context);
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        eventCategory = JalvaTo.getTracker().delayEvent();
        try {
            Logger.i("switch " + eventCategory + " on FirebaseCallback");
        } catch (Exception e) {
            Logger.w("exception : " + e);
        }
        super.onBeforeSendingEvent();
    }


    @Override
    public Param getEventData() {
        switch (eventCategory) {
            case 9161:
            case SESSION_FIRST_LAUNCH_EVENT_CATEGORY:
                //deeplink, systemInstall,  timestamp
                Param param = new Param().put("deeplink", deeplinkUri);
                param.put("systemInstallTimestamp", installTime);
                long clickTimestampSeconds = 0;
                long installBeginTimestampSeconds = 0;
                // Referrer details are read from JalvaTo at send time; when they are null, both
                // timestamps stay 0 and are left out below.
                if(JalvaTo.getReferrerDetails()!=null) {
                    clickTimestampSeconds = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                    installBeginTimestampSeconds = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
                }
                // Seconds become milliseconds, e.g. 3 becomes 3000.
                if (clickTimestampSeconds != 0)
                    param.put("systemInstallClickTimestamp", clickTimestampSeconds * 1000);
                if (installBeginTimestampSeconds != 0)
                    param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);
                return param;

            default:
                return new Param().put("deeplink", deeplinkUri);
        }
    }

    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking() && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        // Example: a delayEvent result of 9165 or 9167 is reported as 9168, 9161 as 9163, and 0 or
        // 9166 falls to the default 9162.
        switch (eventCategory) {
            case 9161:
            case SESSION_FIRST_LAUNCH_EVENT_CATEGORY:
                return SESSION_FIRST_LAUNCH_EVENT_CATEGORY;
            case LAUNCH_EVENT_CATEGORY:
            case 9165:
            case 9167:
                return LAUNCH_EVENT_CATEGORY;
            default:
                return SESSION_LAUNCH_EVENT_CATEGORY;
        }
    }


    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();
        JalvaTo.getTracker().deleteLastEvent();
    }
}
