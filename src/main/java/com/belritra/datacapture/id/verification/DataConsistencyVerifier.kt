/*
 * Wraps a native data-consistency verifier in a public class that only the companion can build.
 * create builds the native verifier from the context's native object, and forNativeImpl wraps an
 * existing one. verify passes the captured ID's native object to the native side and converts
 * whatever it returns.
 */
package com.belritra.datacapture.id.verification

import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.id.data.CapturedId
import com.belritra.datacapture.id.internal.module.verification.NativeDataConsistencyResult
import com.belritra.datacapture.id.internal.module.verification.NativeDataConsistencyVerifier

class DataConsistencyVerifier private constructor(
    private val nativeImpl: NativeDataConsistencyVerifier
) {

    fun verify(capturedId: CapturedId): DataConsistencyResult? {
        val result: NativeDataConsistencyResult? = nativeImpl.verify(capturedId.nativeImpl)
        // When the native verifier returns null, the caller gets null rather than an empty result.
        return result?.let { DataConsistencyResult.forNativeImpl(it) }
    }

    companion object {

        internal fun forNativeImpl(nativeImpl: NativeDataConsistencyVerifier)
            = DataConsistencyVerifier(nativeImpl)

        @JvmStatic
        fun create(context: DataCaptureContext): DataConsistencyVerifier {
            val nativeImpl = NativeDataConsistencyVerifier.create(context._impl());
            return forNativeImpl(nativeImpl);
        }
    }
}
