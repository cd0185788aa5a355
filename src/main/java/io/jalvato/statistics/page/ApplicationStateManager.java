/*
 * Tracks the app's activity state (OFF, LAUNCH, FROEGROUND, BACKGROUND and the deeplink variants)
 * as one shared instance built on ObserverListWithState, and LifecycleTracker registers a callback
 * for each state through observe. start decides between first install and relaunch from Config,
 * and between deeplinked and plain from the activity's intent. Links whose host is a tracking
 * domain are skipped. Tracking domains come from a string-array resource plus one domain derived
 * from JalvaTo.appId.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.R;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.InstallReferrerProvider;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.tasks.CompletableFuture;
import io.jalvato.statistics.DeferredLinkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationStateManager extends ObserverListWithState<AppActiveState> {
    private static ApplicationStateManager instance = null;
    Context context;

    public static CompletableFuture<String> deferredDeeplinkFuture = new CompletableFuture<>();

    /**
     * Created on the first call; the context from that first call is kept and later context
     * arguments are ignored.
     */
    public static ApplicationStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationStateManager(context);
        }
        return instance;
    }

    private ApplicationStateManager(Context context) {
        // Both states start at OFF before start is ever called.
        this.previousState = AppActiveState.OFF;
        this.currentState = AppActiveState.OFF;
        this.context = context;
    }


    public void start(Activity activity) {
        //Install
        if (Config.getInstance().isFirstTime()) {
            IntegrationManager.notifyInstalled(context);
            new InstallReferrerProvider().setInstalledReferrer(context);

            //Origin Install
            if (!DeepLink.hadOpened(activity)) {
                // A plain first install sets no state here; the manager is handed to the deferred
                // deeplink fetch instead.
                new DeferredLinkManager(activity).deferredDeeplinkFetch(this);
            }
            //DeepLink Install
            else {
                // A first-launch deeplink whose host is a tracking domain sets no state at all in
                // this method.
                if (!this.isTrackingLink(activity.getIntent().getDataString())) {
                    // Marks the intent as carrying a deeplink before the state change notifies
                    // observers.
                    activity.getIntent().putExtra("jalvato_deeplink", true);
                    DeepLink.setDeeplinkUrl(activity.getIntent().getDataString());
                    setState(AppActiveState.DEEPLINKINSTALL);
                }
            }
        }
        //Launch
        else {
            if (!DeepLink.hadOpened(activity)) {
                setState(AppActiveState.LAUNCH);
            }
            //DeepLink Launch
            else {
                if (!this.isTrackingLink(activity.getIntent().getDataString())) {
                    DeepLink.setDeeplinkUrl(activity.getIntent().getDataString());
                    setState(AppActiveState.DEEPLINKLAUNCH);
                }
            }
        }

    }

    public void foreground(Activity activity) {
        setState(AppActiveState.FROEGROUND);
    }

    public void shutDown(Activity activity) {
        setState(AppActiveState.OFF);
    }

    public void background() {
        setState(AppActiveState.BACKGROUND);
    }

    private boolean isTrackingLink(String input) {
        if (isNullOrEmpty(input)){
            return false;
        }
        String host = Uri.parse(input).getHost();
        if (isNullOrEmpty(host)) {
            return false;
        }

        for (String domain : getDomainList()) {
            if (host.equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }


    public List<String> getDomainList() {
        String[] domainStr = context.getResources().getStringArray(R.array.co_ab180_jalvato_trackinglink_customDomains);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, so add
        // would throw UnsupportedOperationException.
        List<String> domainList = new ArrayList<>(Arrays.asList(domainStr));
        domainList.add(JalvaTo.appId + ".deeplink.page");
        return domainList;
    }


    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as empty, so "  " returns true.
        return string == null || string.trim().isEmpty();
    }

}
