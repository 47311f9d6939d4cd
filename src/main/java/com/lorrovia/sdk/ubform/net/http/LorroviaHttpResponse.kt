package com.lorrovia.sdk.ubform.net.http

/**
 * What the server answered; error says what went wrong on the failure side.
 */
interface LorroviaHttpResponse {
    val statusCode: Int
    val headers: Map<String, String>?
    val body: String?
    val error: String?
}
