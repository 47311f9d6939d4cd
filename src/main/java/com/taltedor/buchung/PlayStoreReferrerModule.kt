package com.taltedor.buchung

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class PlayStoreReferrerModule(reactContext: ReactApplicationContext) :
    NativePlayStoreReferrerSpec(reactContext) {

    /**
     * This field holds the client for the request in progress. A second getReferrer call before
     * cleanup replaces it.
     */
    private var installReferrerClient: InstallReferrerClient? = null

    /**
     * Errors from endConnection are swallowed. The finally block clears the field, unless a later
     * call has replaced the client, and resolves the promise even when closing throws.
     */
    private fun cleanupAndResolve(client: InstallReferrerClient, promise: Promise, value: String?) {
        try {
            client.endConnection()
        } catch (e: Exception) {
            // Ignore cleanup errors
        } finally {
            if (installReferrerClient === client) installReferrerClient = null
            promise.resolve(value)
        }
    }

    override fun getReferrer(promise: Promise) {
        try {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(
                reactApplicationContext
            )
            
            // Any result other than SUCCESS resolves null at once, without building a client or
            // connecting.
            if (resultCode != ConnectionResult.SUCCESS) {
                promise.resolve(null)
                return
            }

            val client = InstallReferrerClient.newBuilder(reactApplicationContext).build()
            installReferrerClient = client
            
            // startConnection returns immediately. The promise is settled later from one of the
            // listener callbacks.
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                // Reading the referrer can throw, and that is caught below. A null
                                // response or a missing referrer string resolves null.
                                val response: ReferrerDetails? = client.installReferrer
                                val referrerUrl = response?.installReferrer
                                cleanupAndResolve(client, promise, referrerUrl)
                            } catch (e: Exception) {
                                cleanupAndResolve(client, promise, null)
                            }
                        }
                        // Unsupported, unavailable and all other response codes are treated alike:
                        // the client is closed and the promise resolves null.
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            cleanupAndResolve(client, promise, null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            cleanupAndResolve(client, promise, null)
                        }
                        else -> {
                            cleanupAndResolve(client, promise, null)
                        }
                    }
                }

                // A disconnect also closes the client and resolves null.
                override fun onInstallReferrerServiceDisconnected() {
                    cleanupAndResolve(client, promise, null)
                }
            })
            
        } catch (e: Exception) {
            promise.reject("PlayStoreReferrerError", e.message, e)
        }
    }
}
