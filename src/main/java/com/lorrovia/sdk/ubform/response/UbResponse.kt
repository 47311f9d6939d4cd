package com.lorrovia.sdk.ubform.response

/**
 * The outcome of an SDK call: Success with its value, or Failure with its error.
 */
sealed class UbResponse<out S, out F> {
    class Success<out S>(val value: S) : UbResponse<S, Nothing>()

    class Failure<out F>(val error: F) : UbResponse<Nothing, F>()
}
