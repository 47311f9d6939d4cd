package com.lorrovia.sdk.ubform.db

/**
 * A feedback submission waiting in the retry queue; payload is the JSON document to send.
 */
data class UnsentFeedback(val id: String, val payload: String)
