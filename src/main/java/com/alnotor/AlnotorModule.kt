/*
 * Exposes calendar helpers to React Native: one reports the locale's first weekday, the other
 * opens the device calendar's insert screen prefilled with an event. addEventToCalendar first
 * validates both date strings with isISODateTime, then converts them to epoch milliseconds with
 * isoDateTimeToMillis before building the intent. Both helpers parse with the same offset-aware
 * ISO formatter, so a string that passes validation also converts.
 */
package com.alnotor

import android.content.Intent
import android.provider.CalendarContract
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.Locale

class AlnotorModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun getFirstDayOfWeek(promise: Promise) {
    // The first weekday comes from the default locale: a locale starting on Sunday gives 1 and
    // resolves 0, and one starting on Monday gives 2 and resolves 1.
    val calendar = Calendar.getInstance(Locale.getDefault())
    val firstDayOfWeek = calendar.firstDayOfWeek // 1 = Sun, 2 = Mon, ..., 7 = Sat

    // Convertir a 0 = Sun, 1 = Mon, ..., 6 = Sat
    promise.resolve(firstDayOfWeek - 1)
  }

  @ReactMethod
  fun addEventToCalendar(
    title: String,
    startDate: String,
    endDate: String,
    description: String? = null,
    location: String? = null,
    promise: Promise
  ) {
    // Both strings must carry an explicit offset. On failure the promise is rejected before any
    // conversion or intent is attempted.
    if (!isISODateTime(startDate) || !isISODateTime(endDate)) {
      promise.reject("INVALID_DATE_FORMAT", "Invalid date-time format")
      return
    }

    // The millisecond values are absolute instants, so the same moment written with different
    // offsets gives the same number.
    val startMillis = isoDateTimeToMillis(startDate)
    val endMillis = isoDateTimeToMillis(endDate)

    val intent = Intent(Intent.ACTION_INSERT).apply {
      data = CalendarContract.Events.CONTENT_URI
      putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
      putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
      putExtra(CalendarContract.Events.TITLE, title)
      // The zone sent is only the start's fixed offset ID, such as "+02:00", or "Z" when the
      // offset is zero, not a named region.
      putExtra(CalendarContract.Events.EVENT_TIMEZONE, OffsetDateTime.parse(startDate).offset.id)
      description?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }
      location?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
    }
    
    // If resolveActivity returns null, no installed app handles the insert, so the promise is
    // rejected instead of risking a failed launch.
    if (intent.resolveActivity(reactContext.packageManager) != null) {
      // The launch comes from the application context rather than an activity, which is why the
      // new-task flag is needed.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
      // The promise resolves true as soon as the editor opens, not when the user saves the event.
      promise.resolve(true)
    } else {
      promise.reject("NO_CALENDAR_APP", "No calendar app available")
    }
}




  /**
   * Only a parse failure counts as invalid. A local date-time without an offset fails here.
   */
  private fun isISODateTime(dateTimeString: String): Boolean {
    return try {
      OffsetDateTime.parse(dateTimeString, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
      true
    } catch (e: DateTimeParseException) {
      false
    }
  }

  private fun isoDateTimeToMillis(dateTimeString: String): Long {
    val offsetDateTime = OffsetDateTime.parse(dateTimeString, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    val instant = offsetDateTime.toInstant()
    return instant.toEpochMilli()
  }

  companion object {
    const val NAME = "Alnotor"
  }
}
