/*
 * Implements the ID capture backend and OcrBackend for ABIs where ID scanning isn't supported,
 * reporting one fixed initialization error and otherwise doing nothing. updateSettings always
 * answers UNSUPPORTED_ABI and getLastError always returns the same error. Every result and issue
 * query returns null, and frame processing, reset and mode changes are no-ops, so callers learn of
 * the failure through these return values.
 */
package com.belritra.datacapture.id.internal.module.viz

import com.belritra.datacapture.core.internal.sdk.OcrBackend
import com.belritra.datacapture.core.internal.sdk.common.geometry.NativeImageBuffer
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackend
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendError
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendErrorType
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendInitializationError
import com.belritra.datacapture.id.internal.module.NativeIdCaptureIssue
import com.belritra.datacapture.id.internal.module.data.NativeCapturedId
import com.belritra.datacapture.id.internal.module.data.NativeLocalizedOnlyId
import com.belritra.datacapture.id.internal.module.settings.NativeIdCaptureSettings

internal class UnsupportedAbiVizBackend : NativeIdCaptureBackend(), OcrBackend {

    companion object {
        /**
         * Built once with the companion object, so getLastError returns this same instance on
         * every call.
         */
        private val ERROR = NativeIdCaptureBackendError.create(
            NativeIdCaptureBackendErrorType.INITIALIZATION_ERROR,
            "x86 and x86_64 ABIs are not supported for ID scanning."
        )
    }

    override fun getLastError(): NativeIdCaptureBackendError {
        return ERROR
    }

    /**
     * The settings are ignored; this return value is how a caller learns during setup that this
     * backend can never initialize.
     */
    override fun updateSettings(idCaptureSettings: NativeIdCaptureSettings): NativeIdCaptureBackendInitializationError {
        return NativeIdCaptureBackendInitializationError.UNSUPPORTED_ABI
    }

    override fun deinitialize() = Unit

    override fun getLastIssue(): NativeIdCaptureIssue? = null

    /**
     * Both ID getters return null, so no captured or localized ID ever comes out of this backend.
     */
    override fun getLastResult(): NativeCapturedId? = null

    override fun getLocalizedOnlyId(): NativeLocalizedOnlyId? = null

    /**
     * Frames are dropped unread, which is why the issue getter above can always stay null.
     */
    override fun processFrame(imageBuffer: NativeImageBuffer) = Unit

    override fun reset(hardReset: Boolean) = Unit

    override fun setDetectionOnlyMode(detectionOnlyMode: Boolean) = Unit
}
