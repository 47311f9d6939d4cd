/*
 * Pins the JSON string of every RejectionReason constant in declaration order. Adding, renaming or
 * reordering a constant fails this test until the list is updated.
 */
package com.belritra.datacapture.frameworks.id.extensions

import com.belritra.datacapture.id.data.RejectionReason
import org.junit.Assert.assertEquals
import org.junit.Test

class IdTypeExtensionsTest {

    @Test
    fun eachRejectionReasonMapsToItsEventString() {
        val expected = listOf(
            "timeout", "notAcceptedDocumentType", "invalidFormat", "documentVoided",
            "singleImageNotRecognized", "documentExpired", "documentExpiresSoon", "notRealIdCompliant",
            "holderUnderage", "forgedAamvaBarcode", "inconsistentData", "bluetoothCommunicationError",
            "bluetoothUnavailable",
        )
        // values() answers the constants in declaration order, so the comparison checks both each
        // mapping and the count.
        assertEquals(expected, RejectionReason.values().map { it.toJson() })
    }
}
