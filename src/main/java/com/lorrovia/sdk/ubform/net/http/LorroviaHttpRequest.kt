package com.lorrovia.sdk.ubform.net.http

/**
 * A request of the SDK; method is the name of a LorroviaHttpRequestMethod.
 */
data class LorroviaHttpRequest(
        val method: String,
        val url: String,
        val body: String? = null,
        val headers: Map<String, String> = emptyMap()
)
