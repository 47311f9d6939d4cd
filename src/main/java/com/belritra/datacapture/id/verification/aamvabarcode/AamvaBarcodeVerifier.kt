/*
 * Wraps a native AAMVA barcode verifier and turns its asynchronous native callback into a task
 * that the caller gets back at once. verify makes a fresh task, registers a callable on the native
 * future that completes the task with the converted result, and returns the task before the native
 * work finishes. The companion's init calls tryEnableOfflineVerification when the companion is
 * first loaded, so it runs before any factory builds a verifier. All factories wrap their native
 * verifier through forNativeImpl.
 */
package com.belritra.datacapture.id.verification.aamvabarcode

import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.core.internal.sdk.annotations.Mockable
import com.belritra.datacapture.core.internal.sdk.capture.NativeDataCaptureContext
import com.belritra.datacapture.id.data.CapturedId
import com.belritra.datacapture.id.internal.module.verification.NativeAamvaBarcodeEndpoint
import com.belritra.datacapture.id.internal.module.verification.NativeAamvaBarcodeVerificationResult
import com.belritra.datacapture.id.internal.module.verification.NativeAamvaBarcodeVerifier
import com.belritra.datacapture.id.internal.module.verification.NativeAamvaBarcodeVerifierCallable
import com.belritra.datacapture.id.verification.tryEnableOfflineVerification

@Mockable
class AamvaBarcodeVerifier private constructor(
    private val nativeImpl: NativeAamvaBarcodeVerifier
) {
    /**
     * Triggers the AAMVA Verification process.
     *
     * @param capturedId The CapturedId to be used during the verification process
     * @return A fresh task that will complete with the verification result.
     */
    fun verify(capturedId: CapturedId): AamvaBarcodeVerificationTask {
        // The task must exist before the callable is registered, because the callable captures it
        // and completes it when the native result arrives.
        val task = AamvaBarcodeVerificationTask._create()
        nativeImpl.verifyWrapped(capturedId.nativeImpl)
            .then(object : NativeAamvaBarcodeVerifierCallable() {
                override fun run(result: NativeAamvaBarcodeVerificationResult) {
                    task._complete(AamvaBarcodeVerificationResult.forNativeImpl(result))
                }
            })
        return task
    }

    companion object {
        init {
            tryEnableOfflineVerification()
        }

        @JvmStatic
        fun create(context: DataCaptureContext): AamvaBarcodeVerifier {
            val nativeImpl = NativeAamvaBarcodeVerifier.create(context._impl());
            return forNativeImpl(nativeImpl);
        }

        @JvmStatic
        internal fun createWithEndpoint(context: NativeDataCaptureContext, endpoint: NativeAamvaBarcodeEndpoint): AamvaBarcodeVerifier {
            // This factory takes the native context directly, so it skips the _impl() conversion
            // that create performs.
            val nativeImpl = NativeAamvaBarcodeVerifier.createWithEndpoint(context, endpoint)
            return forNativeImpl(nativeImpl)
        }

        // An empty endpoint falls back to the default verifier.
        @JvmStatic
        internal fun createWithModelMetadataEndpoint(context: DataCaptureContext, endpoint: String): AamvaBarcodeVerifier {
            return if (endpoint.isNotEmpty()) {
                val nativeImpl = NativeAamvaBarcodeVerifier.createWithModelMetadataEndpoint(context._impl(), endpoint)
                forNativeImpl(nativeImpl)
            }
            else {
                create(context)
            }
        }

        internal fun forNativeImpl(nativeImpl: NativeAamvaBarcodeVerifier)
            = AamvaBarcodeVerifier(nativeImpl)
    }
}
