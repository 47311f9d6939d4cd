/*
 * Maps a LorroviaHttpRequest to a Volley-backed LorroviaInternalRequest. It picks the Volley
 * method by matching the method string against the enum names and wires Volley's success and error
 * listeners to the SDK listener.
 */
package com.lorrovia.sdk.ubform.net.http

import com.android.volley.Request
import com.android.volley.Response

/**
 * Turns the SDK's requests into Volley requests that answer the request's listener.
 */
internal class LorroviaRequestAdapter {

    fun convertRequest(request: LorroviaHttpRequest, listener: LorroviaHttpListener): LorroviaInternalRequest {
        // The match is exact and case-sensitive, so a method of "post" falls through and throws
        // CannotConvertRequestException.
        val method = when (request.method) {
            LorroviaHttpRequestMethod.GET.name -> Request.Method.GET
            LorroviaHttpRequestMethod.POST.name -> Request.Method.POST
            LorroviaHttpRequestMethod.PUT.name -> Request.Method.PUT
            LorroviaHttpRequestMethod.PATCH.name -> Request.Method.PATCH
            LorroviaHttpRequestMethod.DELETE.name -> Request.Method.DELETE
            else -> throw CannotConvertRequestException("Cannot send a ${request.method} request")
        }
        // On success, the value Volley delivers is passed straight to onSuccess, with no
        // conversion here.
        return LorroviaInternalRequest(method, request.url, Response.Listener { listener.onSuccess(it) },
                Response.ErrorListener { volleyError ->
                    val networkResponse = volleyError.networkResponse
                    // With no network response, statusCode is 0 and headers and body are null;
                    // error always carries the VolleyError's text.
                    listener.onFailure(object : LorroviaHttpResponse {
                        override val statusCode = networkResponse?.statusCode ?: 0
                        override val headers = networkResponse?.headers
                        // Body bytes are decoded as UTF-8 whatever charset the response declares.
                        override val body = networkResponse?.data?.let { String(it, Charsets.UTF_8) }
                        override val error: String? = volleyError.toString()
                    })
                }, request.body, request.headers)
    }
}
