/*
 * Wraps a native professional driving permit and exposes its expiry date and codes, reading both
 * from the native object on every access. Instances come only from forNativeImpl, and equality
 * compares the read values, not the wrapped object.
 */
package com.belritra.datacapture.id.data

import com.belritra.datacapture.id.internal.module.toDateResult
import com.belritra.datacapture.id.internal.module.data.NativeProfessionalDrivingPermit

class ProfessionalDrivingPermit private constructor(
    private val nativeImpl: NativeProfessionalDrivingPermit
) {

    /**
     * Converted again on each read, so repeated reads give equal but possibly distinct objects.
     */
    val dateOfExpiry: DateResult
        get() = nativeImpl.dateOfExpiry.toDateResult()
    val codes: List<String>
        get() = nativeImpl.codes

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is ProfessionalDrivingPermit -> false
        else -> dateOfExpiry == other.dateOfExpiry &&
            codes == other.codes
    }

    /**
     * Hashes the same two values that equals compares, as 31*(527+date)+codes, so equal permits
     * hash alike.
     */
    override fun hashCode(): Int =
        31 * (527 + dateOfExpiry.hashCode()) +
            codes.hashCode()

    companion object {
        // Internal, so only module code can wrap a native record.
        internal fun forNativeImpl(nativeImpl: NativeProfessionalDrivingPermit) =
            ProfessionalDrivingPermit(nativeImpl)
    }
}
