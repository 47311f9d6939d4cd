/*
 * Exercises AlnotorModule, obtained through AlnotorPackage, under Robolectric. It checks the first
 * day of the week for the default locale and the calendar insert intent that addEventToCalendar
 * builds from ISO-8601 date strings. Results are read from a RecordingPromise and started
 * activities from the application's shadow. Because the tests change the JVM default locale, it is
 * restored after each test.
 */
package com.alnotor

import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reacthost.RecordingPromise
import reacthost.installCalendarApp
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlnotorModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val module = AlnotorPackage().getModule("Alnotor", ReactApplicationContext(app)) as AlnotorModule
    private val defaultLocale = Locale.getDefault()

    /**
     * Locale.setDefault is JVM-wide, so without this a test's locale would leak into later tests.
     */
    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun firstDayOfWeek(locale: Locale): Any? {
        Locale.setDefault(locale)
        // The module resolves the promise synchronously here; value is whatever it resolved with.
        return RecordingPromise().also { module.getFirstDayOfWeek(it) }.value
    }

    @Test
    fun firstDayOfWeekCountsFromSunday() {
        // Days count from Sunday as 0: the US week starts on Sunday (0) and the German week on
        // Monday (1).
        assertEquals(0, firstDayOfWeek(Locale.US))
        assertEquals(1, firstDayOfWeek(Locale.GERMANY))
    }

    @Test
    fun addEventOpensTheCalendarInsertScreen() {
        // Without a handler for the insert intent the module rejects with NO_CALENDAR_APP, as the
        // next test shows.
        app.installCalendarApp()
        val promise = RecordingPromise()
        module.addEventToCalendar("Dentist", "2025-03-10T10:00:00+02:00", "2025-03-10T11:30:00Z",
            "Check-up", "Main Street 1", promise)

        assertEquals(true, promise.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        // 10:00 at +02:00 is 08:00 UTC, so the expected value is 2025-03-10T00:00Z (1741564800 s)
        // plus 28800 s, in milliseconds; the end, 11:30Z, adds 41400 s to give 1741606200000.
        assertEquals(1741593600000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1741606200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Dentist", intent.getStringExtra(CalendarContract.Events.TITLE))
        // The time zone is taken from the begin date's offset, not the end's Z.
        assertEquals("+02:00", intent.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE))
        assertEquals("Check-up", intent.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals("Main Street 1", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // Only the NEW_TASK bit is checked, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun addEventRejectsADateWithoutOffsetOrNoCalendarApp() {
        app.installCalendarApp()
        val badDate = RecordingPromise()
        // A date with no offset or Z is rejected with INVALID_DATE_FORMAT, and no activity may be
        // started.
        module.addEventToCalendar("Dentist", "2025-03-10T10:00:00", "2025-03-10T11:00:00Z", null, null, badDate)
        assertEquals("INVALID_DATE_FORMAT", badDate.rejectCode)
        assertNull(shadowOf(app).nextStartedActivity)

        // This unregisters the handler set up by installCalendarApp, so the same call with valid
        // dates now finds no app.
        shadowOf(app.packageManager).removeResolveInfosForIntent(
            Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "com.example.calendar")
        val noApp = RecordingPromise()
        module.addEventToCalendar("Dentist", "2025-03-10T10:00:00Z", "2025-03-10T11:00:00Z", null, null, noApp)
        assertEquals("NO_CALENDAR_APP", noApp.rejectCode)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
