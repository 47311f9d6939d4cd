/*
 * Stand-in for the Marketing Cloud SDK, which no registry here serves: only the members that
 * MyFirebaseMessagingService calls. The SDK is ready at once, and requestSdk hands it to the caller.
 */
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;

public class MarketingCloudSdk {
    /** Called with the SDK once it is ready. */
    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static final MarketingCloudSdk INSTANCE = new MarketingCloudSdk();

    private final PushMessageManager pushMessageManager = new PushMessageManager();

    public static void requestSdk(WhenReadyListener listener) {
        listener.ready(INSTANCE);
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }
}
