/*
 * Checks how LorroviaInternalClient passes a LorroviaHttpRequest to Volley, along two paths.
 * policyFor runs it against a queue that only records, to read the retry policy each method gets
 * and to confirm an unsupported method never reaches the queue. answer runs it against a real
 * queue and a local FeedbackServer, to see which listener side each status reaches and what the
 * response carries.
 */
package com.lorrovia.sdk.ubform.net.http

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.lorrovia.sdk.ubform.net.FeedbackServer
import com.lorrovia.sdk.ubform.net.idleMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LorroviaInternalClientTest {
    /**
     * Requests handed to the recording queue, in order; policyFor takes index 0, so each execute
     * call there must add exactly one entry or removeAt throws.
     */
    private val added = mutableListOf<Request<*>>()
    /**
     * add is overridden to record and return the request without enqueueing it, so the unreachable
     * port-1 address is never contacted.
     */
    private val recordingQueue = object : RequestQueue(NoCache(), BasicNetwork(HurlStack())) {
        override fun <T> add(request: Request<T>): Request<T> = request.also { added.add(it) }
    }

    /**
     * Discards both outcomes, for tests that only inspect the queued request.
     */
    private val ignoring = object : LorroviaHttpListener {
        override fun onSuccess(response: LorroviaHttpResponse) {}
        override fun onFailure(response: LorroviaHttpResponse) {}
    }

    /** How many retries the policy given to a request of this method allows, and its timeout. */
    private fun policyFor(method: String): Pair<Int, Int> {
        LorroviaInternalClient(recordingQueue, LorroviaRequestAdapter())
            .execute(LorroviaHttpRequest(method, "http://127.0.0.1:1/"), ignoring)
        val policy = added.removeAt(0).retryPolicy
        // Read before any retry, because a policy may lengthen its timeout when it retries.
        val timeout = policy.currentTimeout
        var retries = 0
        // Each retry call either lets the attempt count grow or throws once the allowance is used
        // up. For example, a POST policy allows one call and throws on the second, giving 1.
        try {
            while (true) {
                policy.retry(TimeoutError())
                retries++
            }
        } catch (e: VolleyError) {
            return retries to timeout
        }
    }

    @Test
    fun submissionsGetTheLongerTimeoutAndOneRetry() {
        assertEquals(1 to 20000, policyFor("POST"))
        assertEquals(1 to 20000, policyFor("PATCH"))
        assertEquals(0 to 10000, policyFor("GET"))
        assertEquals(0 to 10000, policyFor("DELETE"))
    }

    @Test
    fun aMethodItCannotSendIsDropped() {
        LorroviaInternalClient(recordingQueue, LorroviaRequestAdapter())
            .execute(LorroviaHttpRequest("CONNECT", "http://127.0.0.1:1/"), ignoring)
        assertEquals(emptyList<Any>(), added)
    }

    /**
     * Returns which listener fired and its response. The server replies with the given status
     * whatever the body, and use stops it even when the assertion throws.
     */
    private fun answer(status: Int, body: String): Pair<String, LorroviaHttpResponse> {
        FeedbackServer { status }.use { server ->
            var outcome: Pair<String, LorroviaHttpResponse>? = null
            val client = LorroviaInternalClient(
                LorroviaInternalClient.createRequestQueue(RuntimeEnvironment.getApplication()), LorroviaRequestAdapter())
            client.execute(LorroviaHttpRequest("POST", "${server.address}/feedback", body), object : LorroviaHttpListener {
                override fun onSuccess(response: LorroviaHttpResponse) { outcome = "success" to response }
                override fun onFailure(response: LorroviaHttpResponse) { outcome = "failure" to response }
            })
            // Volley delivers results on the main looper, so outcome stays null unless it is
            // idled; after the default ten seconds, answer throws.
            idleMainLooperUntil { outcome != null }
            return outcome ?: throw AssertionError("no answer")
        }
    }

    @Test
    fun twoHundredsReachTheSuccessSideAsUtf8Text() {
        // The non-ASCII body checks UTF-8 in both directions, and 201 shows that success covers
        // more than 200.
        val (side, response) = answer(201, "Grüße")
        assertEquals("success", side)
        assertEquals(201, response.statusCode)
        assertEquals("answer to Grüße", response.body)
        assertNull(response.error)
    }

    @Test
    fun clientAndServerErrorsReachTheFailureSideWithTheirStatus() {
        for (status in listOf(404, 500)) {
            val (side, response) = answer(status, "{}")
            assertEquals("failure", side)
            assertEquals(status, response.statusCode)
        }
    }
}
