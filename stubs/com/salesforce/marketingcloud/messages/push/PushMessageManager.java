/*
 * Stand-in for the Marketing Cloud SDK's push manager: only the members that
 * MyFirebaseMessagingService calls. The stand-in's own rule: a push is Marketing Cloud's when its
 * data holds the key "marketingCloud". It keeps the messages it handled and the last token it was
 * given, where a caller can read them.
 */
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageManager {
    private static final String MARKETING_CLOUD_MARKER = "marketingCloud";

    private final List<RemoteMessage> handledMessages = new ArrayList<>();
    private String pushToken;

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message.getData().containsKey(MARKETING_CLOUD_MARKER);
    }

    public void handleMessage(RemoteMessage message) {
        handledMessages.add(message);
    }

    public List<RemoteMessage> getHandledMessages() {
        return handledMessages;
    }

    public void setPushToken(String token) {
        pushToken = token;
    }

    public String getPushToken() {
        return pushToken;
    }
}
