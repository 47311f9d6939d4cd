/*
 * Acts as the host for three modules and prints what each answers. It prepares a device with a
 * calendar app, Play services and a Play Store referrer, then creates each module through its
 * package under every name that package's module info lists. It then calls methods on each and
 * prints the settled promise, or the arguments of the callback. The main looper is idled only
 * before the referrer is read; the other answers are printed right after their calls.
 */
package example

import android.app.Application
import android.os.Looper
import com.alnotor.AlnotorModule
import com.alnotor.AlnotorPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.ixtalin.mobileapp.NumberFormatModule
import com.ixtalin.mobileapp.NumberFormatPackage
import com.taltedor.buchung.PlayStoreReferrerModule
import com.taltedor.buchung.PlayStoreReferrerPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reacthost.RecordingCallback
import reacthost.RecordingPromise
import reacthost.installCalendarApp
import reacthost.installPackage
import reacthost.installPlayStore

/**
 * Plays React Native's part for the three modules and prints what each answers; not a test.
 * Run it with `mvn -B test -Dtest=ReactNativeHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeHostExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A rejection prints as "rejected" plus its code. Otherwise the value is printed, which is
     * null both for resolve(null) and for a promise not yet settled.
     */
    private fun answer(promise: RecordingPromise): Any? = promise.rejectCode?.let { "rejected $it" } ?: promise.value

    @Test
    fun run() {
        // The device's part: a calendar app, Play services and a Play Store that gives a referrer.
        app.installCalendarApp()
        app.installPackage("com.google.android.gms")
        app.installPlayStore("utm_source=example&utm_medium=readme")

        // React Native's part: each module created once, by the names its package offers.
        val context = ReactApplicationContext(app)
        // The !! fails if a package lists a name it cannot create. toMap keeps the last module if
        // two packages list the same name.
        val modules = listOf(AlnotorPackage(), NumberFormatPackage(), PlayStoreReferrerPackage()).flatMap { reactPackage ->
            reactPackage.reactModuleInfoProvider.reactModuleInfos.keys.map { name -> name to reactPackage.getModule(name, context)!! }
        }.toMap()
        println("Modules: ${modules.keys}")

        val alnotor = modules["Alnotor"] as AlnotorModule
        // Read with no looper idling, so a module that settles later would print null here.
        val firstDay = RecordingPromise().also { alnotor.getFirstDayOfWeek(it) }
        println("Alnotor.getFirstDayOfWeek -> ${answer(firstDay)}")
        val added = RecordingPromise()
        // Start and end are ISO-8601 texts with an offset, 10:00 to 11:30 at +02:00.
        alnotor.addEventToCalendar("Dentist", "2025-03-10T10:00:00+02:00", "2025-03-10T11:30:00+02:00",
            "Check-up", "Main Street 1", added)
        println("Alnotor.addEventToCalendar -> ${answer(added)}")
        // This is null when no activity was started, and reading it consumes that intent.
        shadowOf(app).nextStartedActivity?.let { insert ->
            println("  opened ${insert.action} ${insert.data}")
            val extras = insert.extras!!
            // Keys are sorted so the printed extras come out in a stable order.
            extras.keySet().sorted().forEach { println("  $it = ${extras.get(it)}") }
        }

        val numberFormat = modules["NumberFormatModule"] as NumberFormatModule
        // The locale is set before the settings are requested, so they reflect de-DE.
        numberFormat.setLocale("de-DE")
        val settings = RecordingCallback().also { numberFormat.getNumberFormatSettings(it) }
        // Both !! and the index assume the callback ran during the call, with a map as its second
        // argument.
        println("NumberFormatModule.getNumberFormatSettings (de-DE) -> ${(settings.args!![1] as ReadableMap).toHashMap().toSortedMap()}")
        val options = WritableNativeMap().apply {
            putDouble("number", 1234.5)
            putString("style", "currency")
        }
        // The options hold only the number and the currency style; no currency code is passed.
        val formatted = RecordingCallback().also { numberFormat.formatCurrency(options, it) }
        println("NumberFormatModule.formatCurrency 1234.5 -> ${formatted.args}")

        val referrerModule = modules["PlayStoreReferrer"] as PlayStoreReferrerModule
        val referrer = RecordingPromise().also { referrerModule.getReferrer(it) }
        // Needed here, as in the module's own test, for getReferrer's answer to arrive before it
        // is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("PlayStoreReferrer.getReferrer -> ${answer(referrer)}")
    }
}
