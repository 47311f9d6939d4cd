package com.lorrovia.sdk.ubform.net

import com.lorrovia.sdk.ubform.net.http.LorroviaHttpRequest
import com.lorrovia.sdk.ubform.net.http.LorroviaHttpRequestMethod

/**
 * Builds the SDK's requests to the server at serverAddress.
 */
class RequestBuilder(private val serverAddress: String) {

    /**
     * Posts a feedback submission, its payload a JSON document.
     */
    fun submitFeedback(payload: String): LorroviaHttpRequest =
            LorroviaHttpRequest(LorroviaHttpRequestMethod.POST.name, "$serverAddress/feedback", payload,
                    mapOf("Content-Type" to "application/json; charset=utf-8"))
}
