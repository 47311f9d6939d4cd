package com.lorrovia.sdk.ubform.net.http

/**
 * Sends a request and answers through the listener.
 */
interface LorroviaHttpClient {
    fun execute(request: LorroviaHttpRequest, listener: LorroviaHttpListener)
}
