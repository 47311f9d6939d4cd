/*
 * Runs FeedbackResubmissionService under Robolectric against a local FeedbackServer that answers
 * 500 to bodies containing "rejected" and 200 to others. Before each test the retry queue is
 * refilled with one accepted and one rejected item, the SDK is pointed at the server, and the
 * service is started. The tests then broadcast a connectivity change and check what was sent and
 * what stays queued.
 */
package com.lorrovia.sdk.ubform.net

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lorrovia.sdk.ubform.LorroviaInternal
import com.lorrovia.sdk.ubform.db.RetryQueueDB
import com.lorrovia.sdk.ubform.db.UnsentFeedback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class FeedbackResubmissionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = FeedbackServer { body -> if (body.contains("rejected")) 500 else 200 }
    private val queue = RetryQueueDB.getInstance(app)

    @Before
    fun startService() {
        // The queue database is a singleton that outlives a test, so it is emptied before the two
        // items are added.
        queue.getRetryable().forEach { queue.remove(it.id) }
        queue.add(UnsentFeedback("f1", """{"comment":"accepted"}"""))
        queue.add(UnsentFeedback("f2", """{"comment":"rejected"}"""))
        // The SDK must be initialized before the service starts, because its client and request
        // builder come from this instance.
        LorroviaInternal.initialize(app, server.address)
        Robolectric.buildService(FeedbackResubmissionService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stopServer() = server.close()

    private fun reportConnectivity(state: NetworkInfo.State) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network must be set before the broadcast, so that the receiver reads the new
        // state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun resendsQueuedFeedbackWhenConnectivityReturns() {
        reportConnectivity(NetworkInfo.State.CONNECTED)
        // This polls until the accepted item has left the queue and both posts have arrived.
        idleMainLooperUntil { queue.getRetryable().size == 1 && server.received.size >= 2 }
        idleMainLooperUntil(timeoutMillis = 300) // a failed item would leave the queue in this time

        val json = "application/json; charset=utf-8"
        // A set is used because the send order is not fixed; each entry is the method, content
        // type and body.
        assertEquals(setOf(Triple("POST", json, """{"comment":"accepted"}"""), Triple("POST", json, """{"comment":"rejected"}""")),
            server.received.toSet())
        // Exactly two requests means no item was sent twice.
        assertEquals(2, server.received.size)
        // Only the item answered with 500 stays queued.
        assertEquals(listOf("f2"), queue.getRetryable().map { it.id })
    }

    @Test
    fun sendsNothingWhileOffline() {
        reportConnectivity(NetworkInfo.State.DISCONNECTED)
        idleMainLooperUntil(timeoutMillis = 300)
        assertEquals(emptyList<Any>(), server.received)
        // Offline, both items stay in rowid order and the server sees no request.
        assertEquals(listOf("f1", "f2"), queue.getRetryable().map { it.id })
    }
}
