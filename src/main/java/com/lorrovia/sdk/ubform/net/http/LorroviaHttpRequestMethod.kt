/*
 * Verbs a request may use; LorroviaRequestAdapter maps them by name.
 */
package com.lorrovia.sdk.ubform.net.http

enum class LorroviaHttpRequestMethod {
    GET, POST, PUT, PATCH, DELETE
}
