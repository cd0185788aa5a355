/*
 * Forwards Android activity lifecycle and memory-trim callbacks from the Application to a Session,
 * with one Session method for each handled callback. Each forward is wrapped in a catch of
 * Throwable that logs through Logger.wtf, so a failure in session handling does not propagate back
 * into the framework's callback dispatch. The started, stopped, save-state, configuration and
 * low-memory callbacks do nothing.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import io.jalvato.internal.log.Logger;

class LifecycleCallBack implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private Session session;

    /**
     * The session is fixed at construction; LifecycleTracker passes its own Session here when it
     * registers.
     */
    public LifecycleCallBack(Session session) {
        this.session = session;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            session.onActivityCreated(activity, bundle);
        } catch (Throwable t) {
            Logger.wtf("Error occurred in onActivityCreated", t);
        }
    }


    @Override
    public void onActivityResumed(Activity activity) {
        try {
            session.onActivityResumed(activity);
        } catch (Throwable t) {
            Logger.wtf("Error occurred in onActivityResumed", t);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            session.onActivityDestroyed(activity);
        } catch (Throwable t) {
            Logger.wtf("Error occurred in onActivityDestroyed", t);
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {
        try {
            session.onActivityPaused(activity);
        } catch (Throwable t) {
            Logger.wtf("Error occurred in onPaused", t);
        }

    }

    @Override
    public void onTrimMemory(int level) {
        // level is passed on unchanged; ComponentCallbacks2 defines its meaning, for example
        // TRIM_MEMORY_UI_HIDDEN when the UI is no longer visible.
        try {
            session.onTrimMemory(level);
        } catch (Throwable t) {
            Logger.wtf("Error occurred in onTrimMemory", t);
        }
    }


    @Override
    public void onActivityStarted(Activity activity) {
        //never use
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //never use
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //never use
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        //never use
    }

    @Override
    public void onLowMemory() {
        //never use
    }
}
