/*
 * Sends SDK HTTP requests through a Volley RequestQueue. execute has the adapter turn a
 * LorroviaHttpRequest into a LorroviaInternalRequest, picks a retry policy from the method name,
 * then queues the request. If conversion throws, nothing is queued and the listener gets a
 * synthetic failure instead. The companion builds the queue and uses a custom socket factory on
 * KitKat and older.
 */
package com.lorrovia.sdk.ubform.net.http

import android.content.Context
import android.os.Build
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.lorrovia.sdk.ubform.net.TLSSocketFactory
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import java.security.GeneralSecurityException

internal class LorroviaInternalClient(private val requestQueue: RequestQueue, private val requestAdapter: LorroviaRequestAdapter) : LorroviaHttpClient {

    private val maximumRetries = 0
    private val maximumRetriesSubmission = 1
    private val backoffMultiplier = 0f
    /**
     * Volley's DefaultRetryPolicy takes a timeout in ms, a retry count and a backoff multiplier. A
     * zero multiplier keeps each retry's timeout unchanged, so submissions get two 20000 ms
     * attempts and other requests get one 10000 ms attempt.
     */
    private val defaultRetryPolicy = DefaultRetryPolicy(UB_TIMEOUT_RETRY_REQUEST, maximumRetries, backoffMultiplier)
    private val submissionRetryPolicy = DefaultRetryPolicy(UB_TIMEOUT_SUBMISSION_REQUEST, maximumRetriesSubmission, backoffMultiplier)

    override fun execute(request: LorroviaHttpRequest, listener: LorroviaHttpListener) {
        try {
            val lorroviaRequest = requestAdapter.convertRequest(request, listener)
            setRetryPolicy(lorroviaRequest, request.method)
            requestQueue.add(lorroviaRequest)
        } catch (e: CannotConvertRequestException) {
            LoggingUtils.logError("Could not convert request for lorrovia internal HTTP client")
            // Status 0 with null headers and body marks the failure as local rather than an HTTP
            // reply. error carries the exception message.
            listener.onFailure(object : LorroviaHttpResponse {
                override val statusCode = 0
                override val headers: Map<String, String>? = null
                override val body: String? = null
                override val error = e.message
            })
        }
    }

    private fun setRetryPolicy(request: LorroviaInternalRequest, httpMethod: String) {
        // The method string must match the enum name exactly: "POST" gets the submission policy,
        // while "PUT" or "post" get the default one.
        if (httpMethod == LorroviaHttpRequestMethod.PATCH.name || httpMethod == LorroviaHttpRequestMethod.POST.name) {
            request.retryPolicy = submissionRetryPolicy
        } else {
            request.retryPolicy = defaultRetryPolicy
        }
    }

    companion object {
        private const val UB_TIMEOUT_RETRY_REQUEST = 10000 // 10 seconds
        private const val UB_TIMEOUT_SUBMISSION_REQUEST = 20000 // 20 seconds

        fun createRequestQueue(context: Context): RequestQueue {
            return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // If building the TLSSocketFactory throws, a plain HurlStack is used so a queue is
                // still returned.
                val stack = try {
                    HurlStack(null, TLSSocketFactory())
                } catch (e: GeneralSecurityException) {
                    LoggingUtils.logError("Could not create new stack for TLS v1.2 " + e.message)
                    HurlStack()
                }

                Volley.newRequestQueue(context, stack)
            } else {
                Volley.newRequestQueue(context)
            }
        }
    }
}
