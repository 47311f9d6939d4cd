/*
 * Maps each ID rejection reason to the lower camel case string sent with rejection events, so the
 * receiving side can match on text instead of enum names.
 */
package com.belritra.datacapture.frameworks.id.extensions

import com.belritra.datacapture.id.data.RejectionReason

/**
 * The when has no else branch and must be exhaustive, so adding a new RejectionReason constant
 * stops compilation here until that constant gets its own string.
 */
internal fun RejectionReason.toJson(): String {
    return when (this) {
        RejectionReason.TIMEOUT -> "timeout"
        RejectionReason.NOT_ACCEPTED_DOCUMENT_TYPE -> "notAcceptedDocumentType"
        RejectionReason.INVALID_FORMAT -> "invalidFormat"
        RejectionReason.DOCUMENT_VOIDED -> "documentVoided"
        RejectionReason.SINGLE_IMAGE_NOT_RECOGNIZED -> "singleImageNotRecognized"
        RejectionReason.DOCUMENT_EXPIRED -> "documentExpired"
        RejectionReason.DOCUMENT_EXPIRES_SOON -> "documentExpiresSoon"
        RejectionReason.NOT_REAL_ID_COMPLIANT -> "notRealIdCompliant"
        RejectionReason.HOLDER_UNDERAGE -> "holderUnderage"
        RejectionReason.FORGED_AAMVA_BARCODE -> "forgedAamvaBarcode"
        RejectionReason.INCONSISTENT_DATA -> "inconsistentData"
        RejectionReason.BLUETOOTH_COMMUNICATION_ERROR ->
            "bluetoothCommunicationError"
        RejectionReason.BLUETOOTH_UNAVAILABLE -> "bluetoothUnavailable"
    }
}
