package com.lorrovia.sdk.ubform.net.http

/**
 * Hears how a request ended: a 2xx answer on the success side; a 4xx or 5xx answer, or no answer,
 * on the failure side.
 */
interface LorroviaHttpListener {
    fun onSuccess(response: LorroviaHttpResponse)

    fun onFailure(response: LorroviaHttpResponse)
}
