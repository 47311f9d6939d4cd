/*
 * Checks under Robolectric that MyFirebaseMessagingService hands the SDK only pushes carrying the
 * marketingCloud data key, and that it forwards a new token. The SDK's push manager is fetched
 * through MarketingCloudSdk.requestSdk.
 */
package com.ixtalin.mobileapp

import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun pushManager(): PushMessageManager {
        var manager: PushMessageManager? = null
        // This relies on requestSdk invoking the block before it returns; otherwise manager stays
        // null and the !! throws.
        MarketingCloudSdk.requestSdk { manager = it.pushMessageManager }
        return manager!!
    }

    @Test
    fun marketingCloudPushReachesTheSdkAndOthersAreDropped() {
        val handled = pushManager().handledMessages
        // The handled list outlives a single test, so it is emptied to count only this test's
        // messages.
        handled.clear()

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm")
            .addData("marketingCloud", "1").addData("alert", "Sale today").build())
        // This message lacks the marketingCloud key and must not reach the SDK.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("alert", "Other").build())

        // Exactly one handled message is expected, identified by its alert text.
        assertEquals(listOf("Sale today"), handled.map { it.data["alert"] })
    }

    @Test
    fun newTokenIsHandedToTheSdk() {
        service.onNewToken("token-42")
        assertEquals("token-42", pushManager().pushToken)
    }
}
