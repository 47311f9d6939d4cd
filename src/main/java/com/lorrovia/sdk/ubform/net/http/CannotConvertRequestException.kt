/*
 * Thrown when a request's method string names no supported verb.
 */
package com.lorrovia.sdk.ubform.net.http

class CannotConvertRequestException(message: String) : Exception(message)
