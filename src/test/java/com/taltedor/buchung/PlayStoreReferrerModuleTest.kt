/*
 * Tests PlayStoreReferrerModule as its package creates it. getReferrer settles a RecordingPromise
 * once the main looper is idled: the tests expect the Play Store's referrer when both Play
 * services and the Play Store are installed, and null when either is missing. Each test first
 * installs packages on the Robolectric application, then checks the result and the service
 * connections.
 */
package com.taltedor.buchung

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reacthost.RecordingPromise
import reacthost.installPackage
import reacthost.installPlayStore

@RunWith(RobolectricTestRunner::class)
class PlayStoreReferrerModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val referrerPackage = PlayStoreReferrerPackage()
    /**
     * The module is obtained by name through its package, as the host would, and not constructed
     * directly.
     */
    private val module = referrerPackage.getModule("PlayStoreReferrer", ReactApplicationContext(app)) as PlayStoreReferrerModule

    private fun referrer(): RecordingPromise {
        val promise = RecordingPromise()
        module.getReferrer(promise)
        shadowOf(Looper.getMainLooper()).idle()
        // Asserting settlement means a null value below comes from resolve(null), not from a
        // promise that was never answered.
        assertTrue(promise.settled)
        return promise
    }

    @Test
    fun resolvesTheReferrerThePlayStoreGives() {
        app.installPackage("com.google.android.gms")
        app.installPlayStore("utm_source=newsletter&utm_medium=email")
        assertEquals("utm_source=newsletter&utm_medium=email", referrer().value)
        // A non-empty unbound list shows that the module released its connection to the referrer
        // service after reading.
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun resolvesNullWithoutPlayServicesOrPlayStore() {
        // Without Play services the module is expected to resolve null without trying to bind at
        // all.
        app.installPlayStore("utm_source=newsletter")
        assertNull(referrer().value)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        // The reverse case: Play services is present and the Play Store is removed, which again
        // gives null.
        app.installPackage("com.google.android.gms")
        shadowOf(app.packageManager).deletePackage("com.android.vending")
        assertNull(referrer().value)
    }

    @Test
    fun packageOffersOnlyThePlayStoreReferrerModule() {
        // Any name other than PlayStoreReferrer yields no module.
        assertNull(referrerPackage.getModule("Other", ReactApplicationContext(app)))
        val info = referrerPackage.reactModuleInfoProvider.reactModuleInfos["PlayStoreReferrer"]!!
        assertEquals("PlayStoreReferrer", info.name())
        assertEquals(PlayStoreReferrerModule::class.java.name, info.className())
        assertTrue(info.isTurboModule())
        assertEquals("PlayStoreReferrer", module.name)
    }
}
