package com.taltedor.buchung

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reacthost.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class PlayStoreReferrerModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val referrerPackage = PlayStoreReferrerPackage()
    private val module = referrerPackage.getModule("PlayStoreReferrer", ReactApplicationContext(app)) as PlayStoreReferrerModule

    private fun install(packageName: String, version: Int = 1) {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionCode = version
        })
    }

    private fun installPlayStore(referrer: String) {
        install("com.android.vending", 80837300)
        val service = ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    private fun referrer(): RecordingPromise {
        val promise = RecordingPromise()
        module.getReferrer(promise)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(promise.settled)
        return promise
    }

    @Test
    fun resolvesTheReferrerThePlayStoreGives() {
        install("com.google.android.gms")
        installPlayStore("utm_source=newsletter&utm_medium=email")
        assertEquals("utm_source=newsletter&utm_medium=email", referrer().value)
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun resolvesNullWithoutPlayServicesOrPlayStore() {
        installPlayStore("utm_source=newsletter")
        assertNull(referrer().value)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        install("com.google.android.gms")
        shadowOf(app.packageManager).deletePackage("com.android.vending")
        assertNull(referrer().value)
    }

    @Test
    fun packageOffersOnlyThePlayStoreReferrerModule() {
        assertNull(referrerPackage.getModule("Other", ReactApplicationContext(app)))
        val info = referrerPackage.reactModuleInfoProvider.reactModuleInfos["PlayStoreReferrer"]!!
        assertEquals("PlayStoreReferrer", info.name())
        assertEquals(PlayStoreReferrerModule::class.java.name, info.className())
        assertTrue(info.isTurboModule())
        assertEquals("PlayStoreReferrer", module.name)
    }
}
