/*
 * Adapts a BlinkIdSdk document reader to the native ID capture backend interface. updateSettings
 * stores the settings and, on first use, starts the SDK and a VizScanningSession. Each frame is
 * then converted to an InputImage and run through that session, and the outcome is kept in fields
 * that the getLast getters return. Suspending session and SDK calls are wrapped in runBlocking, so
 * every entry point blocks the calling thread. Settings must arrive before the first frame,
 * because initialize reads them.
 */
package com.belritra.datacapture.id.internal.module.viz

import android.content.Context
import android.graphics.Bitmap
import android.media.NativeImageBufferAdapter
import android.os.Build
import com.microblink.blinkid.core.BlinkIdSdk
import com.microblink.blinkid.core.BlinkIdSdkSettings
import com.microblink.core.image.InputImage
import com.belritra.datacapture.core.internal.sdk.AppAndroidEnvironment
import com.belritra.datacapture.core.internal.sdk.OcrBackend
import com.belritra.datacapture.core.internal.sdk.OcrBackendGuard
import com.belritra.datacapture.core.internal.sdk.common.geometry.NativeImageBuffer
import com.belritra.datacapture.core.internal.sdk.common.graphic.ImageBufferFormat
import com.belritra.datacapture.core.internal.sdk.common.graphic.format
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackend
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendError
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendErrorType
import com.belritra.datacapture.id.internal.module.NativeIdCaptureBackendInitializationError
import com.belritra.datacapture.id.internal.module.NativeIdCaptureIssue
import com.belritra.datacapture.id.internal.module.data.NativeCapturedId
import com.belritra.datacapture.id.internal.module.data.NativeLocalizedOnlyId
import com.belritra.datacapture.id.internal.module.settings.NativeIdCaptureSettings
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer

class VizBackend(
    private val context: Context
) : NativeIdCaptureBackend(), OcrBackend {

    internal var isInitialized = false
    /**
     * initialize reads the license key and licensee from here, so an initialization attempt before
     * any updateSettings call fails on this lateinit field.
     */
    private lateinit var sdcSettings: NativeIdCaptureSettings
    /**
     * Outputs of the latest frame. At most one of capturedId and localizedId is set per frame, and
     * all of them are cleared before each frame and on reset.
     */
    private var capturedId: NativeCapturedId? = null
    private var localizedId: NativeLocalizedOnlyId? = null
    private var issue: NativeIdCaptureIssue? = null

    /**
     * Set by an ABI failure during initialize or by a session Error result. While it is set,
     * processFrame skips every frame until reset clears it.
     */
    private var error: NativeIdCaptureBackendError? = null
    private lateinit var blinkIdSdk: BlinkIdSdk

    private lateinit var session: VizScanningSession

    /**
     * No-argument constructor that takes the application context from AppAndroidEnvironment.
     */
    @Suppress("UNUSED")
    constructor() : this(AppAndroidEnvironment.applicationContext)

    /**
     * Before initialization this returns the result of initialize. Afterwards it only pushes the
     * settings into the running session and reports NONE.
     */
    override fun updateSettings(settings: NativeIdCaptureSettings): NativeIdCaptureBackendInitializationError {
        sdcSettings = settings

        if (!isInitialized) {
            return initialize()
        }
        runBlocking {
            session.updateSettings(settings)
        }
        return NativeIdCaptureBackendInitializationError.NONE
    }

    private fun initialize(): NativeIdCaptureBackendInitializationError = runBlocking {
        if (!isDeviceAbiSupported()) {
            error = createError(UNSUPPORTED_ABI_MESSAGE)
            return@runBlocking NativeIdCaptureBackendInitializationError.UNSUPPORTED_ABI
        }

        val licenseKey = sdcSettings.licenseKey
        // A null or empty key returns before the SDK is touched, so isInitialized stays false and
        // the next call tries again.
        if (licenseKey.isNullOrEmpty()) {
            return@runBlocking NativeIdCaptureBackendInitializationError.BLINK_ID_LICENSE_KEY_MISSING
        }

        OcrBackendGuard.setBackend(this@VizBackend)

        val sdkSettings = BlinkIdSdkSettings(
            licenseKey = licenseKey,
            licensee = sdcSettings.licensee.ifBlank { null },
            enablePastLicenseRestrictions = false,
        )

        val result = BlinkIdSdk.initializeSdk(context, sdkSettings)

        if (result.isFailure) {
            // Only failures whose message fully matches the version regex are reported as an
            // unsupported version. Every other failure is reported as a missing license key.
            return@runBlocking when {
                isUnsupportedVersionException(result.exceptionOrNull()) ->
                    NativeIdCaptureBackendInitializationError.UNSUPPORTED_BLINK_ID_VERSION
                else -> NativeIdCaptureBackendInitializationError.BLINK_ID_LICENSE_KEY_MISSING
            }
        }

        val sdk = result.getOrThrow()
        // The session is created and initialized before the flags are set, so an exception here
        // leaves isInitialized false.
        session = VizScanningSession(sdk, sdcSettings)
        session.init()

        blinkIdSdk = sdk
        isInitialized = true

        return@runBlocking NativeIdCaptureBackendInitializationError.NONE
    }

    override fun getLastError(): NativeIdCaptureBackendError? = error

    override fun getLastResult(): NativeCapturedId? = capturedId

    override fun getLocalizedOnlyId(): NativeLocalizedOnlyId? = localizedId

    override fun getLastIssue(): NativeIdCaptureIssue? = issue

    override fun processFrame(imageBuffer: NativeImageBuffer) = runBlocking {
        if (!isInitialized) {
            initialize()
        }

        // A stored error, or an initialization that failed, makes the frame a no-op, and results
        // from the previous frame are left in place.
        if (error != null || !isInitialized) {
            return@runBlocking
        }

        // Clear the previous scan result
        capturedId = null
        localizedId = null
        issue = null
        error = null

        val inputImage: InputImage = imageBuffer.asInputImage()

        when (val result = session.process(inputImage)) {
            is ScanningResult.Captured -> {
                capturedId = result.id
                issue = result.issue
                // A complete capture resets the session, so later frames begin from fresh session
                // state.
                if (result.isComplete) {
                    session.reset()
                }
            }
            is ScanningResult.Localized -> {
                localizedId = result.id
                issue = result.issue
            }
            is ScanningResult.None -> {
                issue = result.issue
            }
            is ScanningResult.Error -> {
                error = createError(result.message)
            }
        }
    }

    /**
     * ARGB buffers are copied into a Bitmap, while YUV buffers are wrapped through
     * NativeImageBufferAdapter as an Android media image.
     */
    private fun NativeImageBuffer.asInputImage(): InputImage = when (format) {
        ImageBufferFormat.ARGB -> asBitmapImage()
        ImageBufferFormat.YUV -> asCameraImage()
    }

    private fun NativeImageBuffer.asCameraImage(): InputImage {
        val nativeImage = NativeImageBufferAdapter(this)
        return InputImage.createFromAndroidMediaImage(nativeImage)
    }

    private fun NativeImageBuffer.asBitmapImage(): InputImage {
        // ARGB_8888 uses 4 bytes per pixel, so toBitmap must supply at least width*height*4 bytes.
        // For example, 640x480 needs 1,228,800 bytes, or copyPixelsFromBuffer throws.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = this.toBitmap()
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
        return InputImage.createFromBitmap(bitmap)
    }

    /**
     * Results and the error are always cleared. The session itself is reset only for a hard reset
     * on an initialized backend.
     */
    override fun reset(hardReset: Boolean) = runBlocking {
        if (isInitialized && hardReset) {
            session.reset()
        }

        capturedId = null
        localizedId = null
        issue = null
        error = null
    }

    /**
     * The session is closed before the SDK that created it. Clearing isInitialized makes the next
     * updateSettings or processFrame initialize again.
     */
    override fun deinitialize() {
        if (isInitialized) {
            session.close()
            blinkIdSdk.close()
        }

        isInitialized = false
    }

    /**
     * Detection-only mode has no effect here.
     */
    override fun setDetectionOnlyMode(detectionOnlyMode: Boolean) = Unit

    /**
     * The device's primary ABI. It is internal and mutable, so it can be replaced before
     * initialize checks it.
     */
    internal var deviceAbi: String = Build.SUPPORTED_ABIS.first()

    private fun isDeviceAbiSupported(): Boolean = deviceAbi in SUPPORTED_ABIS

    private fun isUnsupportedVersionException(throwable: Throwable?): Boolean =
        throwable?.message?.matches(UNSUPPORTED_BLINK_ID_VERSION_ERROR_REGEX) ?: false

    private fun createError(message: String): NativeIdCaptureBackendError =
        NativeIdCaptureBackendError.create(NativeIdCaptureBackendErrorType.INITIALIZATION_ERROR, message)

    internal companion object {
        private const val UNSUPPORTED_ABI_MESSAGE =
            "x86 and x86_64 ABIs are not supported for ID scanning."

        // Only these two ARM ABIs pass isDeviceAbiSupported. Any other primary ABI makes
        // initialize return UNSUPPORTED_ABI.
        private val SUPPORTED_ABIS = listOf("arm64-v8a", "armeabi-v7a")
        private val UNSUPPORTED_BLINK_ID_VERSION_ERROR_REGEX =
            Regex("This license is invalid for version .+")
    }
}
