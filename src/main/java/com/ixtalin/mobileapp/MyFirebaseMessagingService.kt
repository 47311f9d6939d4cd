/*
 * Forwards push messages that Marketing Cloud recognizes as its own to the Marketing Cloud SDK,
 * and hands every refreshed registration token to it as well.
 */
package com.ixtalin.mobileapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.push.PushMessageManager

class MyFirebaseMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    // Any other message is dropped here without handling.
    if (PushMessageManager.isMarketingCloudPush(message)) {
      MarketingCloudSdk.requestSdk { sdk -> sdk.pushMessageManager.handleMessage(message) }
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    MarketingCloudSdk.requestSdk { sdk ->
      sdk.pushMessageManager.setPushToken(token)
    }
  }
}
