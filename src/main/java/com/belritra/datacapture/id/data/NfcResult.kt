/*
 * Holds the details read from an identity document's NFC chip as an immutable value. Any field the
 * chip did not supply stays null, so callers must check before use.
 */
package com.belritra.datacapture.id.data

import android.graphics.Bitmap

/**
 * As a data class, equals, hashCode and copy cover every field. Omitted arguments default to null,
 * but the two statuses default to UNKNOWN instead.
 */
data class NfcResult(
    val firstName: String? = null,
    val lastName: String? = null,
    val fullName: String? = null,
    val documentNumber: String? = null,
    val documentAdditionalNumber: String? = null,
    val issuingCountryIso: String? = null,
    val issuingCountry: String? = null,
    val issuingAuthority: String? = null,
    val dateOfIssue: DateResult? = null,
    val dateOfExpiry: DateResult? = null,
    val dateOfBirth: DateResult? = null,
    val faceImage: Bitmap? = null,
    val signatureImage: Bitmap? = null,
    val chipVerificationStatus: ChipVerificationStatus = ChipVerificationStatus.UNKNOWN,
    val cloneDetectionStatus: CloneDetectionStatus = CloneDetectionStatus.UNKNOWN,
)
