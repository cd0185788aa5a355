/*
 * Event of category 8601 that is sent only in installed-app collection mode, without limited
 * tracking, and when the last app info update is missing or more than seven whole days old.
 * onBeforeSendingEvent computes that staleness flag, so canBeSent must be called after it.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;

public class BatchEvent extends Event {
    private static final int EVENT_CATEGORY = 8601;
    /**
     * Public and false by default, so canBeSent stays false until onBeforeSendingEvent or a caller
     * sets it.
     */
    public boolean isAppInfoNeedUpdate = false;

    public Param getEventData(){
        return new Param();
    }
    public BatchEvent(){
        super();
    }

    @Override
    public boolean canBeSent() {
        return JalvaTo.isInstalledAppCollectionMode && !JalvaTo.getLimitUserTracking() && isAppInfoNeedUpdate;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        isAppInfoNeedUpdate = checkAppInfoUpdate();
    }

    public boolean checkAppInfoUpdate() {
        Config config = Config.getInstance();
        long lastAppInfoUpdateDate = config.getLastAppInfoUpdateDate();
        long now = System.currentTimeMillis();
        if (lastAppInfoUpdateDate == 0) {
            return true; //never updated before
        } else {
            // Integer division rounds down to whole days: 7.5 days (648,000,000 ms) gives 7, which
            // is not over 7, while 8 days gives 8 and passes.
            long diffDays = (now - lastAppInfoUpdateDate) / (24 * 60 * 60 * 1000); //millis to days
            return diffDays > 7; //over a week
        }
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
