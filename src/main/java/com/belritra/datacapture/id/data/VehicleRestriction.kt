/*
 * Wraps a native vehicle restriction and exposes its vehicle code, restriction text and issue
 * date, each read from the native object on every access. Instances come only from forNativeImpl.
 */
package com.belritra.datacapture.id.data

import com.belritra.datacapture.id.internal.module.toDateResult
import com.belritra.datacapture.id.internal.module.data.NativeVehicleRestriction

class VehicleRestriction private constructor(
    private val nativeImpl: NativeVehicleRestriction
) {

    val vehicleCode: String
        get() = nativeImpl.vehicleCode
    val vehicleRestriction: String
        get() = nativeImpl.vehicleRestriction
    /**
     * Converted again on each read, so repeated reads give equal but possibly distinct objects.
     */
    val dateOfIssue: DateResult
        get() = nativeImpl.dateOfIssue.toDateResult()

    /**
     * Equal when all three values match, even if the two wrap different native objects.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is VehicleRestriction -> false
        else -> vehicleCode == other.vehicleCode &&
            vehicleRestriction == other.vehicleRestriction &&
            dateOfIssue == other.dateOfIssue
    }

    /**
     * Folds code, then restriction, then date with multiplier 31 from seed 527, matching the
     * fields that equals compares.
     */
    override fun hashCode(): Int = dateOfIssue.hashCode() + 31 * (
        vehicleRestriction.hashCode() + 31 *
            (527 + vehicleCode.hashCode())
        )

    companion object {
        // Internal, so only module code can create instances.
        internal fun forNativeImpl(nativeImpl: NativeVehicleRestriction) =
            VehicleRestriction(nativeImpl)
    }
}
