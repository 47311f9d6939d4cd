/*
 * Sends a queued feedback's payload as the POST built by RequestBuilder through the HTTP client.
 * It turns the listener's two outcomes into a single UbResponse callback.
 */
package com.lorrovia.sdk.ubform.sdk.passiveForm

import com.lorrovia.sdk.ubform.db.UnsentFeedback
import com.lorrovia.sdk.ubform.net.RequestBuilder
import com.lorrovia.sdk.ubform.net.http.LorroviaHttpClient
import com.lorrovia.sdk.ubform.net.http.LorroviaHttpListener
import com.lorrovia.sdk.ubform.net.http.LorroviaHttpResponse
import com.lorrovia.sdk.ubform.response.UbResponse

/**
 * Submits passive form feedback to the server.
 */
class PassiveFormService(private val httpClient: LorroviaHttpClient, private val requestBuilder: RequestBuilder) {

    fun submitPassiveForm(feedback: UnsentFeedback,
                          callback: (UbResponse<ScreenshotSubmissionInfo, LorroviaHttpResponse>) -> Unit) {
        httpClient.execute(requestBuilder.submitFeedback(feedback.payload), object : LorroviaHttpListener {
            // Success wraps only the response body, which may be null.
            override fun onSuccess(response: LorroviaHttpResponse) =
                    callback(UbResponse.Success(ScreenshotSubmissionInfo(response.body)))

            // Failure hands back the whole response, so a caller can tell a server error from no
            // answer, which has status 0.
            override fun onFailure(response: LorroviaHttpResponse) = callback(UbResponse.Failure(response))
        })
    }
}
