/*
 * Models the outcomes a scan can end in: no ID, an error message, an ID that was only localized,
 * or a captured ID. Every case except Error carries an issue that is null when there is none.
 */
package com.belritra.datacapture.id.internal.module.viz

import com.belritra.datacapture.id.internal.module.NativeIdCaptureIssue
import com.belritra.datacapture.id.internal.module.data.NativeCapturedId
import com.belritra.datacapture.id.internal.module.data.NativeLocalizedOnlyId

internal sealed interface ScanningResult {
    data class None(
        val issue: NativeIdCaptureIssue?
    ) : ScanningResult

    data class Error(
        val message: String
    ) : ScanningResult

    data class Localized(
        val id: NativeLocalizedOnlyId,
        val issue: NativeIdCaptureIssue?
    ) : ScanningResult

    /**
     * isComplete is held apart from id, so a Captured result can hold an id whose capture is
     * flagged as not complete.
     */
    data class Captured(
        val id: NativeCapturedId,
        val isComplete: Boolean,
        val issue: NativeIdCaptureIssue?
    ) : ScanningResult
}
