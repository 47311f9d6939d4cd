/*
 * Wraps three scanning sessions built from the capture settings and routes each input image to
 * them. init builds the sessions and must run before process, because the session list is only
 * assigned there. process tries every session that matches the image's source until one captures a
 * side. That session becomes the running session and then receives every later image, whatever its
 * source. updateSettings and reset close all sessions and rebuild them from the current settings.
 * close also clears the running session, so the next image is offered to all sessions again.
 */
package com.belritra.datacapture.id.internal.module.viz

import com.microblink.blinkid.core.BlinkIdSdk
import com.microblink.blinkid.core.session.BlinkIdScanningSession
import com.microblink.blinkid.core.session.BlinkIdSessionSettings
import com.microblink.blinkid.core.session.InputImageSource
import com.microblink.blinkid.core.session.ScanningMode
import com.microblink.blinkid.core.settings.CroppedImageSettings
import com.microblink.blinkid.core.settings.RecognitionModeFilter
import com.microblink.blinkid.core.settings.ScanningSettings
import com.microblink.core.image.InputImage
import com.belritra.datacapture.id.data.IdImageType
import com.belritra.datacapture.id.internal.module.settings.NativeIdCaptureSettings

internal class VizScanningSession(
    private val blinkIdSdk: BlinkIdSdk,
    settings: NativeIdCaptureSettings
) {

    /**
     * Guards close so that sessions, a lateinit list, is only read after createSessions has
     * assigned it.
     */
    private var isInitialized = false

    /**
     * Set once a session returns Captured; while it is non-null, process skips routing and sends
     * every image straight to it.
     */
    private var runningSession: BlinkIdScanningSession? = null
    /**
     * Replaced by updateSettings; createSessions reads it each time the sessions are rebuilt.
     */
    private var settings = settings

    private lateinit var sessions: List<SessionConfig>

    suspend fun init() {
        createSessions()
    }

    suspend fun process(image: InputImage): ScanningResult {
        // use closes the image when processing ends, including on the early return from inside the
        // loop.
        return image.use {
            val session = runningSession
            val imageSource = image.getImageSource()
            if (session != null) {
                processImage(session, image)
            } else {
                var partialScanningResult: ScanningResult? = null
                var croppedScanningResult: ScanningResult? = null
                // Sessions are tried in list order. For a camera frame with no running session,
                // the video session runs and then the cropped-document session. If the video
                // session yields Localized and the cropped one yields None, Localized is returned.
                // A Captured from the cropped session returns at once and makes that session the
                // running one.
                sessions.forEach { config ->
                    if (config.compatibleSources.contains(imageSource)) {
                        val result = processImage(config.session, image)
                        if (result is ScanningResult.Captured) {
                            // The capturing session handles all following images
                            runningSession = config.session
                            return result
                        }

                        // Each source matches at most one cropped and one non-cropped session, so
                        // each variable is assigned at most once per image.
                        if (config.cropped) {
                            croppedScanningResult = result
                        } else {
                            partialScanningResult = result
                        }
                    }
                }
                // Prefer the result of a non-cropped session, then the one of the cropped session;
                // None is only returned when no session was compatible with the image source
                return partialScanningResult ?: croppedScanningResult ?: ScanningResult.None(null)
            }
        }
    }

    /**
     * The new settings take effect only through reset, which drops any running session and
     * rebuilds all three sessions.
     */
    suspend fun updateSettings(settings: NativeIdCaptureSettings) {
        this.settings = settings
        reset()
    }

    private suspend fun createSessions() {
        val filter = settings.blinkIdSettings.filter
        // A full scanner scans automatically; any other scanner type uses single-side mode.
        val scanningMode = settings.scannerType.isFull().let { isFullScanner ->
            if (isFullScanner) ScanningMode.Automatic else ScanningMode.Single
        }
        val anonymizationMode = settings.anonymizationMode.getBlinkIdMode()

        val multipleInputImages =
            settings.blinkIdSettings.combineResultsFromMultipleInputImages
        val scanUnsupportedBack = settings.blinkIdSettings.scanUnsupportedBack
        val skipImagesOccludedByHand = settings.blinkIdSettings.skipImagesOccludedByHand
        // Face and cropped-document images are requested only when the settings pass those image
        // types to the result; signature images are never requested.
        val croppedImageSettings = CroppedImageSettings(
            returnFaceImage = settings.getShouldPassImageTypeToResult(IdImageType.FACE),
            returnDocumentImage = settings.getShouldPassImageTypeToResult(IdImageType.CROPPED_DOCUMENT),
            returnSignatureImage = false
        )

        val recognitionModeFilter: RecognitionModeFilter = RecognitionModeFilter(
            allowFullDocumentRecognition = filter.enableFullDocumentRecognition,
            allowPhotoId = filter.enablePhotoId,
            allowMrzId = filter.enableMrzId,
            allowMrzPassport = filter.enableMrzPassport,
            allowMrzVisa = filter.enableMrzVisa,
            allowBarcodeId = filter.enableBarcodeId,
        )

        val scanningSettings = ScanningSettings(
            skipImagesOccludedByHand = skipImagesOccludedByHand,
            combineResultsFromMultipleInputImages = multipleInputImages,
            anonymizationMode = anonymizationMode,
            scanCroppedDocumentImage = false,
            recognitionModeFilter = recognitionModeFilter,
            scanUnsupportedBack = scanUnsupportedBack,
            croppedImageSettings = croppedImageSettings
        )

        val sessionSettings = BlinkIdSessionSettings(
            inputImageSource = InputImageSource.Video,
            scanningMode = scanningMode,
            scanningSettings = scanningSettings,
        )

        // Both photo variants match the video settings apart from the input source. Only the
        // cropped-document variant scans a cropped document image.
        val singleFrameSessionSettings = sessionSettings.copy(
            inputImageSource = InputImageSource.Photo,
            scanningSettings = sessionSettings.scanningSettings.copy(
                scanCroppedDocumentImage = false
            )
        )
        val croppedDocumentSessionSettings = sessionSettings.copy(
            inputImageSource = InputImageSource.Photo,
            scanningSettings = sessionSettings.scanningSettings.copy(
                scanCroppedDocumentImage = true
            )
        )
        val session = blinkIdSdk.createScanningSession(sessionSettings)
        val photoSession = blinkIdSdk.createScanningSession(singleFrameSessionSettings)
        val croppedDocumentSession = blinkIdSdk.createScanningSession(croppedDocumentSessionSettings)
        // Order matters, because process tries the sessions in this order. The cropped session
        // accepts both sources, so it runs after the source-specific session.
        sessions = listOf(
            SessionConfig(
                session = session,
                compatibleSources = setOf(ImageSource.VIDEO),
                cropped = false,
            ),
            SessionConfig(
                session = photoSession,
                compatibleSources = setOf(ImageSource.PHOTO),
                cropped = false,
            ),
            SessionConfig(
                session = croppedDocumentSession,
                compatibleSources = setOf(ImageSource.VIDEO, ImageSource.PHOTO),
                cropped = true
            ),
        )
        isInitialized = true
    }

    /**
     * Maps the session's outcome by priority: a captured side wins over a location, which wins
     * over nothing. The full session result is fetched only when a side was captured. A failure
     * becomes Error with its message, or an empty string when the message is null.
     */
    private suspend fun processImage(session: BlinkIdScanningSession, image: InputImage): ScanningResult = session.process(image).fold(
        onSuccess = {
            val detectionIssue = it.getDetectionIssue()
            if (it.getHasCapturedSide()) {
                val result = session.getResult()
                val capturedId = result.createCapturedId(it)
                val isComplete = it.isComplete()
                ScanningResult.Captured(
                    id = capturedId,
                    isComplete = isComplete,
                    issue = detectionIssue
                )
            } else if (it.getHasLocation()) {
                val localizedId = it.toLocalizeId()
                ScanningResult.Localized(localizedId, detectionIssue)
            } else {
                ScanningResult.None(detectionIssue)
            }
        },
        onFailure = { ScanningResult.Error(it.message.orEmpty()) }
    )

    /**
     * Closing first releases the old sessions before new ones are created. reset before init is
     * allowed because close does nothing while uninitialized.
     */
    suspend fun reset() {
        close()
        createSessions()
    }

    /**
     * Does nothing until sessions exist, so repeated calls are harmless. Afterwards process
     * returns None with no detection issue until init or reset rebuilds the sessions.
     */
    fun close() {
        if (isInitialized) {
            sessions.forEach { it.session.close() }
            sessions = emptyList()
            runningSession = null
            isInitialized = false
        }
    }

    /**
     * Bitmaps count as photos and both camera frame types count as video; this decides which
     * sessions may see the image.
     */
    private fun InputImage.getImageSource(): ImageSource {
        return when (this) {
            is InputImage.Bitmap -> ImageSource.PHOTO
            is InputImage.Camera2 -> ImageSource.VIDEO
            is InputImage.CameraX -> ImageSource.VIDEO
        }
    }


    /**
     * compatibleSources lists the image sources routed to the session. cropped marks the session
     * whose result is used only when no non-cropped session matched the image.
     */
    private data class SessionConfig(
        val session: BlinkIdScanningSession,
        val compatibleSources: Set<ImageSource>,
        val cropped: Boolean
    )

    private enum class ImageSource {
        VIDEO,
        PHOTO
    }
}
