package com.lorrovia.sdk.ubform

import android.content.Context

import com.lorrovia.sdk.ubform.net.RequestBuilder
import com.lorrovia.sdk.ubform.net.http.LorroviaHttpClient
import com.lorrovia.sdk.ubform.net.http.LorroviaInternalClient
import com.lorrovia.sdk.ubform.net.http.LorroviaRequestAdapter

/**
 * The SDK's instance: the HTTP client and the builder of the requests it sends, all addressed to
 * the server given when the instance is set up.
 */
class LorroviaInternal private constructor(context: Context, serverAddress: String) {

    val httpClient: LorroviaHttpClient = LorroviaInternalClient(
            LorroviaInternalClient.createRequestQueue(context), LorroviaRequestAdapter())
    val requestBuilder = RequestBuilder(serverAddress)

    companion object {
        private var instance: LorroviaInternal? = null

        /**
         * Sets the SDK up to talk to the server at serverAddress, such as "https://host:port".
         */
        @Synchronized
        fun initialize(context: Context, serverAddress: String): LorroviaInternal =
                LorroviaInternal(context.applicationContext, serverAddress).also { instance = it }

        fun getInstance(): LorroviaInternal =
                instance ?: throw IllegalStateException("LorroviaInternal is not initialized")
    }
}
