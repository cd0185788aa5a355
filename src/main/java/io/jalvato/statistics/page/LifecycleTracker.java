/*
 * Turns app state changes into analytics events. The constructor gets the Session and the
 * ApplicationStateManager and registers a LifecycleCallBack on the Application so activity events
 * reach the Session, unless auto tracking was disabled first. It then subscribes one callback to
 * each AppActiveState. Each callback queues its work on JalvaToExecutor and sends an install,
 * deeplink, launch, foreground, background or shutdown event. Launch and foreground send a session
 * variant when isTimeOut finds that the background gap exceeded the lifecycle time. setTracker
 * must run before any non-install state fires, since those callbacks use the tracker field.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import co.ab180.AB.basic.Reference;
import co.ab180.AB.utils.URLUtils;
import co.ab180.internal.util.PackageUtils;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.internal.tasks.CompletableFuture;
import io.jalvato.statistics.Attribution;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.AppShutdownEvent;
import io.jalvato.statistics.events.BackgroundEvent;
import io.jalvato.statistics.events.DeepLinkInstallEvent;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.DeepLinkSessionLaunchEvent;
import io.jalvato.statistics.events.ForegroundEvent;
import io.jalvato.statistics.events.InstallEvent;
import io.jalvato.statistics.events.LaunchEvent;
import io.jalvato.statistics.events.SessionForgroundEvent;
import io.jalvato.statistics.events.SessionLaunchEvent;

import java.util.HashMap;

public class LifecycleTracker {

    private int onCreateCounter = 0;
    private int onResumeCounter = 0;

    private boolean isPaused = true;
    private boolean isDestroyed = true;
    private boolean isTrimMemory = false;
    private boolean pageTrackingEnabled = false;
    Tracker tracker;
    ApplicationStateManager applicationStateManager;


    private PageInfoRegistry pageInfoRegistry;

    private static LifecycleTracker instance;

    LifecycleCallBack callback;
    /**
     * Static and read only in the constructor, so disableAutoLifecycleTracking affects only an
     * instance created after it is called.
     */
    static boolean autoLifecycleTracking = true;
    /**
     * Public static futures shared across the process; the install callbacks await them with a
     * timeout, which bounds how long install events wait for them.
     */
    public static CompletableFuture<String> referrerReceiverFuture = new CompletableFuture<>();
    public static CompletableFuture<String> installDataFuture = new CompletableFuture<>();


    public LifecycleTracker(Context context, PageInfoRegistry pageInfoRegistry) {
        this.pageInfoRegistry = pageInfoRegistry;
        // The state manager handed to Session is the same one whose states are observed below.
        this.session = Session.getInstance(context, pageInfoRegistry, ApplicationStateManager.getInstance(context));
        this.applicationStateManager = ApplicationStateManager.getInstance(context);
        if (autoLifecycleTracking) {
            registerActivityLifecycleHandler(context, session);
        }
        observeSession(context);
    }

    /**
     * Later calls return the first instance and ignore both arguments; getInstance() returns null
     * until this has run.
     */
    public static LifecycleTracker getInstance(Context context, PageInfoRegistry pageInfoRegistry) {
        if (instance == null) {
            instance = new LifecycleTracker(context, pageInfoRegistry);
        }
        return instance;
    }

    public static LifecycleTracker getInstance() {
        return instance;
    }

    public static void disableAutoLifecycleTracking() {
        autoLifecycleTracking = false;
    }

    private void registerActivityLifecycleHandler(Context context, Session session) {
        callback = new LifecycleCallBack(session);
        // Registered through the application context, so it covers every activity in the process,
        // and the same callback also receives memory-trim events.
        Application application = (Application) context.getApplicationContext();
        application.registerComponentCallbacks(callback);
        application.registerActivityLifecycleCallbacks(callback);
    }

    private Session session;


    private void observeSession(Context context){
        // Work runs on JalvaToExecutor. The two awaits run one after the other with a 3000L
        // timeout each, so the install event can wait up to twice that.
        this.applicationStateManager.observe(AppActiveState.INSTALL, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        installDataFuture.await(3000L);
                        String install_campaign = referrerReceiverFuture.await(3000L);
                        // Both referrer timestamps stay 0 when JalvaTo.getReferrerDetails() is
                        // null.
                        long installReferrerClickTimestampSeconds = 0;
                        long install_begin_timestamp = 0;
                        long install_timestamp = PackageUtils.getFirstInstallTime(context);
                        if(JalvaTo.getReferrerDetails() != null){
                            // The campaign falls back to the referrer details when the await
                            // yields null, the string "null", or a value containing "not-set".
                            if ((install_campaign == null) || (install_campaign.equals("null")) || (install_campaign.contains("not-set"))){
                                install_campaign = JalvaTo.getReferrerDetails().getInstallReferrer();
                            }
                            installReferrerClickTimestampSeconds = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                            install_begin_timestamp = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
                        }
                        InstallEvent event = new InstallEvent(install_campaign, installReferrerClickTimestampSeconds, install_begin_timestamp, install_timestamp);
                        JalvaTo.getTracker().sendSDKEvent(event);
                        // The app is marked installed only after the event is handed to the
                        // tracker, and then attribution is refreshed.
                        Config.getInstance().setInstalled();
                        setAttribution(context);
                    }
                });

            }

        });

        this.applicationStateManager.observe(AppActiveState.DEEPLINKINSTALL, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        // Only installDataFuture is awaited here; the deeplink install path does
                        // not consult the referrer future.
                        installDataFuture.await(3000L);
                        // Reads the URL that ApplicationStateManager.start stores with
                        // DeepLink.setDeeplinkUrl just before it sets this state.
                        String deeplinkUrl = DeepLink.getDeeplinkUrl();
                        // Jalvato links are rebuilt with the configured scheme and host. Any
                        // other URL passes through unchanged.
                        String changedLink = DeepLink.isFromJalvato(deeplinkUrl) ?
                                URLUtils.createURL(Config.getInstance().getScheme(), Config.getInstance().getHost(), deeplinkUrl) : deeplinkUrl;
                        // When both the deferred and the regular deeplink callbacks are set, both
                        // receive the same link; tracking links reach neither.
                        if (DeepLink.deferredDeeplinkCallback != null && !DeepLink.isTrackingLink(changedLink)) {
                            DeepLink.deferredDeeplinkCallback.TrackingLinkResponse(changedLink);
                        }
                        if (DeepLink.deeplinkCallback != null && !DeepLink.isTrackingLink(changedLink)) {
                            DeepLink.deeplinkCallback.TrackingLinkResponse(changedLink);
                        }
                        long installReferrerClickTimestampSeconds = 0;
                        long install_begin_timestamp = 0;
                        // Install time comes from the package's first install time, whether or not
                        // referrer details exist.
                        long install_timestamp = PackageUtils.getFirstInstallTime(context);
                        if(JalvaTo.getReferrerDetails() != null){
                            installReferrerClickTimestampSeconds = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                            install_begin_timestamp = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
                        }
                        DeepLinkInstallEvent event = new DeepLinkInstallEvent(changedLink, installReferrerClickTimestampSeconds, install_begin_timestamp, install_timestamp);
                        JalvaTo.getTracker().sendSDKEvent(event);
                        Config.getInstance().setInstalled();
                        setAttribution(context);
                    }
                });

            }
        });
        this.applicationStateManager.observe(AppActiveState.DEEPLINKLAUNCH, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                // Computed synchronously when the state fires, so the link is fixed before any
                // queued task runs.
                String deeplinkUrl = DeepLink.getDeeplinkUrl();
                String changedLink = DeepLink.isFromJalvato(deeplinkUrl) ?
                        URLUtils.createURL(Config.getInstance().getScheme(), Config.getInstance().getHost(), deeplinkUrl) : deeplinkUrl;
                // The lambdas below read the link through jalvatoLinkRef.
                Reference<String> jalvatoLinkRef = new Reference<>(changedLink);
                // The link is delivered to the app asynchronously, while the shutdown cancel and
                // the timeout check below run on the thread that changed the state.
                JalvaToExecutor.run(()-> {
                    if (DeepLink.deeplinkCallback != null && !DeepLink.isTrackingLink(jalvatoLinkRef.value)) {
                        DeepLink.deeplinkCallback.TrackingLinkResponse(jalvatoLinkRef.value);
                    }

                });
                // Uses the tracker field set by setTracker. It must be set before LAUNCH,
                // DEEPLINKLAUNCH, FROEGROUND, BACKGROUND or OFF fire. The install paths use
                // JalvaTo.getTracker() instead.
                tracker.cancelSendingShutDownEvent();
                // A timed-out session reports the deeplink as a new session launch; otherwise it
                // is reported as a plain deeplink launch.
                if(isTimeOut()){
                    JalvaToExecutor.run(()-> {
                        tracker.sendSDKEvent(new DeepLinkSessionLaunchEvent(jalvatoLinkRef.value));
                    });
                } else {
                    JalvaToExecutor.run(()-> {
                        tracker.sendSDKEvent(new DeepLinkLaunchEvent(jalvatoLinkRef.value));
                    });
                }
            }
        });
        this.applicationStateManager.observe(AppActiveState.LAUNCH, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                // Cancelled before the launch event is queued, on the thread that changed the
                // state.
                tracker.cancelSendingShutDownEvent();
                if(isTimeOut()){
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new SessionLaunchEvent());
                        }
                    });
                } else {
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new LaunchEvent());
                        }
                    });
                }
            }
        });

        this.applicationStateManager.observe(AppActiveState.FROEGROUND, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                // Unlike the launch paths, foreground does not cancel a pending shutdown event.
                if(isTimeOut()){
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new SessionForgroundEvent());
                        }
                    });
                } else {
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new ForegroundEvent());
                        }
                    });
                }
            }
        });

        this.applicationStateManager.observe(AppActiveState.BACKGROUND, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        // Background events are sent with no timeout check and no cancellation.
                        tracker.sendSDKEvent(new BackgroundEvent());
                    }
                });
            }
        });

        this.applicationStateManager.observe(AppActiveState.OFF, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        // A pending background event is cancelled inside the queued task, before
                        // the shutdown decision is made.
                        tracker.cancelSendingBackgroundEvent();
                        // isManual on JalvaTo's tracker suppresses exactly one automatic
                        // AppShutdownEvent: it is cleared here, so the next OFF sends one again.
                        if(JalvaTo.getTracker().isManual) {
                            JalvaTo.getTracker().isManual = false;
                        } else {
                            tracker.sendSDKEvent(new AppShutdownEvent());
                        }
                    }
                });
            }
        });
    }


    /**
     * Forwards activity creation to the Session directly, the same call LifecycleCallBack makes
     * when auto tracking is on.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        session.onActivityCreated(activity, bundle);
    }


    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Only stored here; the flag is read back through isPageTrackingEnabled.
     */
    public void setPageTrackingEnabled(boolean pageTrackingEnabled) {
        this.pageTrackingEnabled = pageTrackingEnabled;
    }

    public boolean isPageTrackingEnabled() {
        return this.pageTrackingEnabled;
    }

    public int getPreviousSessionStatus() {
        // Returns the int state code of the previous AppActiveState.
        return applicationStateManager.getPreviousState().state;
    }

    /**
     * Removes both registrations made by registerActivityLifecycleHandler, using the callback
     * created there.
     */
    public void unregisterActivityLifecycleHandler(Context context) {
        Application application = (Application) context.getApplicationContext();
        application.unregisterActivityLifecycleCallbacks(callback);
        application.unregisterComponentCallbacks(callback);
    }

    //Check Session TimeOut
    public boolean isTimeOut(){

        // Times out when the time since Config's background timestamp, in System.currentTimeMillis
        // units, exceeds JalvaTo.getLifecycleTime(). Example: with lifecycle time 300000,
        // background timestamp 1000000 and now 1400000, elapsed is 400000 > 300000, so the result
        // is true. An elapsed time equal to the limit returns false.
        if(JalvaTo.getLifecycleTime() < System.currentTimeMillis() - Config.getInstance().getBackgroundTimestamp()) {
            return true;
        }
        return false;
    }

    /**
     * Static so the install callbacks can call it; a fresh Attribution is loaded each time before
     * any server update.
     */
    static void setAttribution(Context context){
        Attribution attribution = new Attribution();
        attribution.load();
        // The server update needs device info, so while DeviceInfo is still NONE the update waits
        // for a one-time FETCHED callback; otherwise it runs at once.
        if(DeviceInfo.getInstance().getState() == DeviceInfo.State.NONE){
            DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
                @Override
                public void call() {
                    attribution.updateFromServer(context);
                }
            });
        }else{
            attribution.updateFromServer(context);
        }
    }

    private HashMap trackingLinkParser(String trackingLink){
        HashMap queryMap = new HashMap();
        try{
            if(trackingLink.contains("?")) {
                String query = trackingLink.substring(trackingLink.indexOf('?')+1);
                // A single pair without '=' goes through the exception branch, which leaves the
                // map empty.
                if(!query.contains("&")) {
                    if (query.contains("=")) {
                        String[] keyValue = query.split("=");
                        queryMap.put(keyValue[0], keyValue[1]);
                    } else {
                        throw new Exception("There is no key, even There is '?' query : " + query);
                    }
                } else {
                    String[] splited = query.split("&");
                    if(splited.length > 0) {
                        for(String queryString : splited) {
                            String[] keyValue = queryString.split("=");
                            queryMap.put(keyValue[0], keyValue[1]);
                        }
                    } else {
                        throw new Exception("There ins no key,even There is '&' query : " + query);
                    }
                }

            }
        }catch (Exception e){
            Logger.e("DeferrerdLink is not matched with Format.",e);
        }
        return queryMap;
    }


}
