/*
 * Forwards ID capture and rejection callbacks to the emitter as events, with each event body built
 * as a map that carries the mode id. Both callbacks return early when nothing is listening for
 * this mode and event, so no serialization or image writing happens. When the frame data handler
 * caches to the file system, images are written out as files and only their paths go into the
 * body; otherwise the full id JSON is sent. Each emit waits up to the timeout for a result, which
 * finishDidCaptureId or finishDidRejectId supplies and reset cancels.
 */
package com.belritra.datacapture.frameworks.id.listeners

import com.belritra.datacapture.frameworks.core.events.Emitter
import com.belritra.datacapture.frameworks.core.events.EventForResult
import com.belritra.datacapture.frameworks.core.frames.DefaultFrameDataHandler
import com.belritra.datacapture.frameworks.core.frames.FrameDataHandler
import com.belritra.datacapture.frameworks.id.extensions.toJson
import com.belritra.datacapture.id.capture.IdCapture
import com.belritra.datacapture.id.capture.IdCaptureListener
import com.belritra.datacapture.id.data.CapturedId
import com.belritra.datacapture.id.data.RejectionReason

internal open class FrameworksIdCaptureListener(
    private val emitter: Emitter,
    private val modeId: Int,
    private val frameDataHandler: FrameDataHandler = DefaultFrameDataHandler.getInstance()
) : IdCaptureListener {
    // How long to wait for the result of an emitted event
    private var eventForResultTimeout: Long = 2000L

    /**
     * There is one pending-result event per callback, so capture and rejection results are
     * submitted and cancelled independently.
     */
    private val onIdCaptured = EventForResult<Boolean>(ON_ID_CAPTURED_EVENT_NAME)
    private val onReject = EventForResult<Boolean>(ON_ID_REJECTED_EVENT_NAME)

    override fun onIdCaptured(mode: IdCapture, id: CapturedId) {
        if (!emitter.hasModeSpecificListenersForEvent(
                modeId,
                ON_ID_CAPTURED_EVENT_NAME
            )
        ) {
            return
        }
        val body = mutableMapOf<String, Any?>()

        // Paths come from bitmapToFile, and a blank path becomes null, so the receiver sees a
        // missing review image as null and never as an empty string.
        if (frameDataHandler.isFileSystemCacheEnabled) {
            body[FIELD_ID] = id.toJsonWithoutImages()
            body[FIELD_IMAGE_INFO] = id.images.toJson(frameDataHandler)
            body[FIELD_VERIFICATION_REVIEW_IMAGE] =
                id.verificationResult?.let {
                    it.dataConsistency?.frontReviewImage?.let {
                        frameDataHandler.bitmapToFile(it).takeIf { imagePath -> imagePath.isNotBlank() }
                    }
                }
        } else {
            body[FIELD_ID] = id.toJson()
        }

        body["modeId"] = modeId
        onIdCaptured.emit(
            emitter,
            body,
            awaitResult = true,
            timeout = eventForResultTimeout
        )
    }

    override fun onIdRejected(
        mode: IdCapture,
        id: CapturedId?,
        reason: RejectionReason
    ) {
        if (!emitter.hasModeSpecificListenersForEvent(
                modeId,
                ON_ID_REJECTED_EVENT_NAME
            )
        ) {
            return
        }
        // The reason is always sent; when id is null, every id-derived field is null or absent,
        // and only the reason and the mode id carry data.
        val body = mutableMapOf<String, Any?>(
            FIELD_REJECTION_REASON to reason.toJson(),
        )

        if (frameDataHandler.isFileSystemCacheEnabled) {
            body[FIELD_ID] = id?.toJsonWithoutImages()
            body[FIELD_IMAGE_INFO] = id?.images?.toJson(frameDataHandler)
            body[FIELD_VERIFICATION_REVIEW_IMAGE] =
                id?.let {
                    it.verificationResult?.dataConsistency?.frontReviewImage?.let {
                        frameDataHandler.bitmapToFile(it).takeIf { imagePath -> imagePath.isNotBlank() }
                    }
                }
        } else {
            body[FIELD_ID] = id?.toJson()
        }

        body["modeId"] = modeId
        onReject.emit(
            emitter,
            body,
            awaitResult = true,
            timeout = eventForResultTimeout
        )
    }

    /**
     * Hands the receiver's answer to the waiting capture event, which ends its wait before the
     * timeout.
     */
    fun finishDidCaptureId(enabled: Boolean) {
        onIdCaptured.submitResult(enabled)
    }
    fun finishDidRejectId(enabled: Boolean) {
        onReject.submitResult(enabled)
    }

    /**
     * Cancels both pending events; the mode wrapper calls this on dispose and from
     * cancelPendingEvents.
     */
    fun reset() {
        onIdCaptured.cancel()
        onReject.cancel()
    }

    companion object {
        const val ON_ID_CAPTURED_EVENT_NAME = "IdCaptureListener.didCaptureId"
        const val ON_ID_REJECTED_EVENT_NAME = "IdCaptureListener.didRejectId"

        private const val FIELD_ID = "id"
        private const val FIELD_REJECTION_REASON = "rejectionReason"
        private const val FIELD_IMAGE_INFO = "imageInfo"
        private const val FIELD_VERIFICATION_REVIEW_IMAGE = "frontReviewImage"
    }
}
