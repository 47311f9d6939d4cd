/*
 * Holds the single BlinkID SDK instance. Initialization runs in a fixed order: it checks bundled
 * assets or downloads missing cached resources, verifies the license, sends stored pings, and then
 * loads the native recognition session from the resolved resource path. Each instance owns a
 * one-thread dispatcher, and native session loading, scanning-session creation and native
 * termination all run on it. One mutex guards both initialization and close, so a new instance is
 * never built while the current one is being torn down. After close, the singleton slot is empty
 * and the next initializeSdk call builds a fresh instance.
 */
package com.microblink.blinkid.core

import android.content.Context
import com.microblink.blinkid.core.session.BlinkIdScanningSession
import com.microblink.blinkid.core.session.BlinkIdSessionSettings
import com.microblink.core.CorruptedAssetsException
import com.microblink.core.InitErrorBuilder
import com.microblink.core.NativeLibraryLoader
import com.microblink.core.ResourceDownloadException
import com.microblink.core.SdkInitializationException
import com.microblink.core.license.LicenseManager
import com.microblink.core.license.LicenseToken
import com.microblink.core.ping.PingManager
import com.microblink.core.resources.ResourceChecker
import com.microblink.core.resources.ResourceDownloader
import com.microblink.core.utils.localFilesPath
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The main SDK object that enables scanning.
 *
 * Used to create session objects that handle actual scanning.
 *
 * Object of this class should be obtained via suspendable static [initializeSdk] method:
 *
 * ```
 * val blinkIdSdk = lifecycleScope.launch {
 *     BlinkIdSdk.initializeSdk(this@MainActivity, sdkSettings).onSuccess {
 *         // sdk is initialized
 *     }.onFailure {
 *         // sdk failed to initialize
 *     }
 * }
 * ```
 *
 * Once SDK is initialized:
 * - Create scanning session through [createScanningSession]:
 * ```
 * val scanningSession = blinkIdSdk.createScanningSession()
 * ```
 *
 * Once you are done with scanning: close the SDK through [close] method!
 */
class BlinkIdSdk private constructor(applicationContext: Context, private val resourcesPath: String) : AutoCloseable {

    /** Contains info about active license. */
    val licenseToken: LicenseToken
        get() = licenseManager.licenseToken

    /**
     * Having only one thread means nativeLoadSession, nativeTerminate and session creation always
     * run on the same thread. The license manager shares this dispatcher too. It is closed either
     * by close or when initializeSdk fails after the constructor has run.
     */
    private val processingQueue = newSingleThreadContext("ProcessingQueue")

    /**
     * Using the application context keeps the manager from holding on to an activity context.
     */
    internal val licenseManager: LicenseManager =
        LicenseManager(applicationContext.applicationContext, processingQueue)

    internal val pingManager: PingManager = PingManager(applicationContext.applicationContext)

    private external fun nativeTerminate()

    private external fun nativeLoadSession(assetsPath: String): Long

    companion object {

        /**
         * It is written only while initMutex is held. It holds a value only after initialization
         * has fully succeeded, and close resets it to null.
         */
        var sdkInstance: BlinkIdSdk? = null
            private set

        /**
         * This one lock serializes initializeSdk and close, so two callers never build two
         * instances.
         */
        private val initMutex = Mutex()

        /**
         * Initializes BlinkID SDK.
         *
         * @param context Android app context.
         * @param settings Settings for the BlinkID SDK.
         *
         * @return [Result] object that either has [BlinkIdSdk] object or an [Exception].
         */
        suspend fun initializeSdk(context: Context, settings: BlinkIdSdkSettings): Result<BlinkIdSdk> {
            // This fast path skips the lock. If an instance already exists, it is returned as is
            // and the new settings are not applied.
            sdkInstance?.let { return Result.success(it) }

            // It is declared outside runCatching so that onFailure can close the dispatcher of an
            // instance that was built but failed later. If the constructor itself throws, it stays
            // null and nothing is closed.
            var processingQueue: ExecutorCoroutineDispatcher? = null

            return runCatching {
                initMutex.withLock {
                    // check again in case the sdk object was initialized while we were waiting for the lock
                    sdkInstance?.let {
                        // Returning here hands back the other caller's instance rather than
                        // building a second one.
                        return@withLock it
                    }

                    // downloaded resources live in the app's local files, otherwise the given folder is used directly
                    val resourcesLocation = if (settings.downloadResources) {
                        localFilesPath(context, settings.resourceLocalFolder)
                    } else {
                        settings.resourceLocalFolder
                    }

                    // The resources must be checked or downloaded before loadSession, because the
                    // native load reads them from resourcesLocation. sdkInstance is set only after
                    // both steps succeed, so a failure leaves no instance behind.
                    val sdk = BlinkIdSdk(context, resourcesLocation)
                    processingQueue = sdk.processingQueue
                    sdk.internalInitialize(context, settings)
                    sdk.loadSession()
                    sdkInstance = sdk
                    sdk
                }

            }.onFailure {
                // close the executor queue if sdk initialization failed
                processingQueue?.close()
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so the dispatcher and both managers exist
     * before the native library is loaded here.
     */
    init {
        NativeLibraryLoader.ensureNativeLibraryLoaded()
    }

    /**
     * Closes the SDK and releases all the resources.
     *
     * @throws [IllegalStateException] when trying to close already closed sdk.
     */
    override fun close() {
        try {
            // Blocking on processingQueue keeps nativeTerminate on the thread that loaded the
            // session. Holding initMutex stops an initializeSdk call from running halfway through
            // the teardown.
            runBlocking(processingQueue) {
                initMutex.withLock {
                    nativeTerminate()
                    processingQueue.close()
                    sdkInstance = null
                }
            }
        } catch (_: CancellationException) {
            // thrown when the processingQueue has already been closed
            throw IllegalStateException("Sdk is already closed!")
        }
    }

    /**
     * Closes the SDK and deletes all the cached assets.
     *
     * Use this function if you wish to perform additional cleanup.
     *
     * @throws [IllegalStateException] when trying to close already closed sdk.
     */
    fun closeAndDeleteCachedAssets() {
        close()
        // The files are deleted only after close, once native termination has finished. When
        // downloading is enabled, resourcesPath is the local files folder; otherwise it is the
        // configured folder itself.
        File(resourcesPath).deleteRecursively()
    }

    /**
     * Creates a new BlinkID scanning session with given settings.
     *
     * @param sessionSettings Settings for the scanning session.
     */
    suspend fun createScanningSession(sessionSettings: BlinkIdSessionSettings = BlinkIdSessionSettings()): BlinkIdScanningSession =
        withContext(processingQueue) {
            // Session creation runs on the processing queue, the same thread as the native calls.
            buildScanningSession(sessionSettings, this@BlinkIdSdk)
        }

    /**
     * JVM finalizer, in case the user forgets to close the sdk object.
     */
    fun finalize() {
        // If the SDK was already closed, close throws IllegalStateException, which is swallowed
        // below, so finalizing an already closed instance is harmless.
        try {
            this.close()
        } catch (_: IllegalStateException) {
            // ignored intentionally - sdk has already been closed when finalize is called
        }
    }

    // do internal initialization (everything other than loading the recognition session)
    internal suspend fun internalInitialize(context: Context, settings: BlinkIdSdkSettings) {

        // Bundled assets are only checked, while the download mode fetches any missing cached
        // files. Either mode throws before the license step if something is missing.
        if (!settings.downloadResources) {
            // In case the resource downloading is disabled, check if all necessary models are available.
            val missingAssets = ResourceChecker.checkAssets(context, settings.resourceLocalFolder)
            if (missingAssets.isNotEmpty()) {
                throw CorruptedAssetsException(missingAssets)
            }
        } else {
            // Check if the cached resources are downloaded and complete.
            val missingResources = ResourceChecker.checkCachedResources(context, settings.resourceLocalFolder)

            if (missingResources.isNotEmpty()) {
                // Some resources are missing -> download them.
                val downloader = ResourceDownloader(settings.resourceRequestTimeout)
                // This returns the resources that still failed; an empty list means every missing
                // resource was fetched.
                val notDownloaded = downloader.downloadResources(
                    missingResources,
                    context,
                    settings.resourceLocalFolder,
                    settings.resourceDownloadUrl
                )
                if (notDownloaded.isNotEmpty()) {
                    // some resources are still missing -> initialization failed
                    throw ResourceDownloadException(notDownloaded)
                }
            }
        }

        // The license is checked only once the resources are complete.
        licenseManager.setAndVerifyLicense(settings.licenseKey, settings.licensee, settings.microblinkProxyUrl)

        // Try to send stored pings to the server
        pingManager.sendStoredPings()
    }

    /**
     * Refreshes the license lease.
     */
    suspend fun refreshLicenseLease() {
        // Refreshing is delegated to the license manager.
        licenseManager.refreshBaltazarToken()
    }

    private suspend fun loadSession() {
        withContext(processingQueue) {
            // The native loader returns 0 on success; any other value describes the load error.
            val keepAlivePtr = nativeLoadSession(resourcesPath)

            // A result of 0 passes, while any non-zero code is handed to InitErrorBuilder and
            // surfaces as SdkInitializationException through initializeSdk's Result.
            if (keepAlivePtr != 0L) {
                throw SdkInitializationException(InitErrorBuilder.fromNativeLoadError(keepAlivePtr))
            }
        }
    }

}
