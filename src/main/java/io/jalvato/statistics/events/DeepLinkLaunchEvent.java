/*
 * Launch-time deep link event of category 9168 whose payload is only the deep link URI under
 * "deeplink". It adds no work before or after sending beyond the base class hooks, which are
 * empty.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkLaunchEvent extends Event {
    private static final int LAUNCH_EVENT_CATEGORY = 9168;
    private String deeplinkUri;
    private Boolean timeOut;


    /**
     * The URI serves both as the payload and as the input canBeSent checks for being a Jalvato
     * link.
     */
    public DeepLinkLaunchEvent(String deeplinkUri) {
        super();
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
    }


    @Override
    public Param getEventData() {
        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        // Dropped when tracking is limited, or when only Jalvato links are tracked and this URI
        // is not one.
        return !JalvaTo.getLimitUserTracking() && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }


    @Override
    public int getCategory() {
        return LAUNCH_EVENT_CATEGORY;
    }
}
