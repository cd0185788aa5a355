/*
 * Turns activity lifecycle callbacks and memory-trim signals into application start, foreground,
 * background and shutdown calls on ApplicationStateManager. PageInfoRegistry decides which
 * activities count. onActivityResumed still uses untrackable ones to clear the trim flag, and
 * onActivityCreated registers every activity before that check. Counts of created and resumed
 * trackable activities, plus paused, destroyed and trim flags, are shared across the callbacks.
 * Each decision depends on the order in which Android delivers create, resume, pause, destroy and
 * trim. getInstance hands out one shared object.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.log.Logger;

class Session {
    /**
     * Created on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static Session instance;

    Context context;
    PageInfoRegistry pageInfoRegistry;
    private ApplicationStateManager applicationStateManager;

    boolean trackable = false;

    boolean isOnForeground = false;

    /**
     * Trackable activities created but not yet destroyed; onResumeCounter rises only on a resume
     * that follows a pause and falls on every pause.
     */
    private int onCreateCounter = 0;
    private int onResumeCounter = 0;
    private boolean isPaused = true;
    private boolean isDestroyed = true;
    /**
     * Set by a UI-hidden trim; the next resume uses it to report a return to the foreground, then
     * clears it.
     */
    private boolean isTrimMemory = false;
    private boolean isDontTrack = false;

    public static Session getInstance(Context context, PageInfoRegistry pageInfoRegistry, ApplicationStateManager applicationStateManager) {
        if (instance == null) {
            instance = new Session(context, pageInfoRegistry, applicationStateManager);
        }

        return instance;
    }

    public Session(Context context, PageInfoRegistry pageInfoRegistry, ApplicationStateManager applicationStateManager) {
        this.context = context;
        this.pageInfoRegistry = pageInfoRegistry;
        this.applicationStateManager = applicationStateManager;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Registration happens before the trackability check, so isTrackable can be answered for
        // this activity.
        pageInfoRegistry.register(activity);

        if (!pageInfoRegistry.isTrackable(activity)) {
            return;
        }

        onCreateCounter++;

        // A recreated activity cancels a pending shutdown event.
        if (savedInstanceState != null) {
            boolean canceled = JalvaTo.getTracker().cancelSendingShutDownEvent();
            Logger.i("AppShutDown is canceled : " + canceled);
        }

        // Start fires only for a fresh launch. The initial true destroyed and paused flags let the
        // very first activity through, while a restore with saved state, or a second live
        // activity, is excluded.
        if (onCreateCounter == 1 && onResumeCounter == 0 && isDestroyed && isPaused && savedInstanceState == null) {
            applicationStateManager.start(activity);
            isTrimMemory = false;
        }

        isDestroyed = false;

        Logger.i(activity.getClass().getName() + " onCreate - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);
    }

    public void onActivityResumed(Activity activity) {
        if (!pageInfoRegistry.isTrackable(activity)) {
            // An untrackable activity resuming after a trim only clears the flag, so no foreground
            // event is raised for it.
            if (isTrimMemory) {
                isTrimMemory = false;
                return;
            }
        } else {
            // Counting only from a paused state keeps a repeated resume without a pause from
            // counting twice.
            if (isPaused) {
                onResumeCounter++;

            } else {
                Logger.i("isPaused is false");
            }

            // TrimMemory is called and Application is thrown to foreground.
            if (isTrimMemory) {
                // Returning through a deep link after a trim is reported as a new start rather
                // than as foreground.
                if (DeepLink.hadOpened(activity)) {
                    applicationStateManager.start(activity);
                } else {
                    applicationStateManager.foreground(activity);
                }
                isTrimMemory = false;
            } else {
                Logger.i("can't generate foreground Event onResume" + " - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);
            }

            isPaused = false;
            Logger.i(activity.getClass().getName() + " onResume - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);

            // Tags the intent so later code can tell this launch came from a deep link once the
            // first-run state has passed.
            if (DeepLink.hadOpened(activity) && !Config.getInstance().isFirstTime())
                activity.getIntent().putExtra("jalvato_deeplink", true);
        }
    }

    public void onActivityPaused(Activity activity) {
        if (!pageInfoRegistry.isTrackable(activity))
            return;

        onResumeCounter--;
        isPaused = true;
        Logger.i(activity.getClass().getName() + " onPaused - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);
    }

    public void onActivityDestroyed(Activity activity) {
        if (!pageInfoRegistry.isTrackable(activity))
            return;

        onCreateCounter--;

        // Shutdown happens only when no trackable activity is still created or resumed; otherwise
        // the destroy just decrements.
        if (onCreateCounter == 0 && onResumeCounter == 0) {
            applicationStateManager.shutDown(activity);
        }

        isDestroyed = true;
        Logger.i(activity.getClass().getName() + " onDestroy - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);
    }

    public void onTrimMemory(int level) {
        if (isDontTrack) {
            isDontTrack = false;
            return;
        }

        // Only the UI-hidden level marks backgrounding. The timestamp is always stored at this
        // level, but the background event is sent only when the last trackable activity is paused.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());
            if (isPaused) {
                applicationStateManager.background();
            }

            isTrimMemory = true;
            Logger.i("onTrimMemory - onCreateCounter : " + onCreateCounter + " onResumeCounter : " + onResumeCounter + " isDestroyed : " + isDestroyed + " isPaused : " + isPaused + " isTrimMemory : " + isTrimMemory);
        }
    }
}
