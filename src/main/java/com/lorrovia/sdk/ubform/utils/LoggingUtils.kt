/*
 * Writes info and error messages to Logcat under one fixed tag.
 */
package com.lorrovia.sdk.ubform.utils

import android.util.Log

object LoggingUtils {
    private const val TAG = "Lorrovia"

    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    fun logError(message: String) {
        Log.e(TAG, message)
    }
}
