/*
 * Adapts one HTTP call to Volley. The queue reads the body and headers from the request, parses
 * the raw reply into a LorroviaHttpResponse, and delivers successes to the optional listener and
 * errors to the error listener.
 */
package com.lorrovia.sdk.ubform.net.http

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

internal class LorroviaInternalRequest(method: Int,
                                       url: String,
                                       var listener: Response.Listener<LorroviaHttpResponse>?,
                                       errorListener: Response.ErrorListener,
                                       private val requestBody: String? = null,
                                       private val requestHeaders: Map<String, String> = emptyMap()) : Request<LorroviaHttpResponse>(method, url, errorListener) {

    /**
     * A null body means no payload; text is always encoded as UTF-8.
     */
    override fun getBody(): ByteArray? = requestBody?.toByteArray(Charsets.UTF_8)

    override fun getHeaders(): Map<String, String> = requestHeaders

    override fun deliverResponse(response: LorroviaHttpResponse) {
        // When listener is null, the parsed response is silently dropped.
        listener?.onResponse(response)
    }

    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<LorroviaHttpResponse> {
        val statusCode = networkResponse.statusCode
        // Any status from 400 through 599, such as 404 or 503, becomes a VolleyError. Others, such
        // as 200 or 304, succeed with the body decoded as UTF-8 whatever charset the headers name.
        return if (statusCode in RESPONSE_CODE_CLIENT_ERROR..RESPONSE_CODE_SERVER_ERROR) {
            Response.error(VolleyError(networkResponse))
        } else {
            Response.success(object : LorroviaHttpResponse {
                override val statusCode = networkResponse.statusCode
                override val headers = networkResponse.headers
                override val body = String(networkResponse.data, Charsets.UTF_8)
                override val error: String? = null
            }, HttpHeaderParser.parseCacheHeaders(networkResponse))
        }
    }

    private companion object {
        private const val RESPONSE_CODE_CLIENT_ERROR = 400
        private const val RESPONSE_CODE_SERVER_ERROR = 599
    }

}
