/*
 * Turns the images of a captured id into a nested map of file paths, split into front and back
 * sides, for event bodies when file-system caching is on. Each bitmap goes through bitmapToFile,
 * and a missing image or a blank path becomes null. Only the front side carries the face image;
 * the back side holds just the frame and the cropped document.
 */
@file:JvmName("FrameworksIdCaptureListenerKt")

package com.belritra.datacapture.frameworks.id.listeners

import com.belritra.datacapture.frameworks.core.frames.FrameDataHandler
import com.belritra.datacapture.id.data.IdImages
import com.belritra.datacapture.id.data.IdSide

internal fun IdImages.toJson(frameDataHandler: FrameDataHandler): Map<String, Any?> {
    val faceData = face?.let { frameDataHandler.bitmapToFile(it) }
        ?.takeIf { it.isNotBlank() }

    val frontFrameData = getFrame(IdSide.FRONT)?.let { frameDataHandler.bitmapToFile(it) }
        ?.takeIf { it.isNotBlank() }

    val frontCroppedDocument = getCroppedDocument(IdSide.FRONT)?.let { frameDataHandler.bitmapToFile(it) }
        ?.takeIf { it.isNotBlank() }

    val frontJson = mapOf(
        "face" to faceData,
        "frame" to frontFrameData,
        "croppedDocument" to frontCroppedDocument
    )

    val backCroppedDocument = getCroppedDocument(IdSide.BACK)?.let { frameDataHandler.bitmapToFile(it) }
        ?.takeIf { it.isNotBlank() }
    val backFrameData = getFrame(IdSide.BACK)?.let { frameDataHandler.bitmapToFile(it) }
        ?.takeIf { it.isNotBlank() }
    val backJson = mapOf(
        "croppedDocument" to backCroppedDocument,
        "frame" to backFrameData
    )

    return mapOf(
        "front" to frontJson,
        "back" to backJson
    )
}
