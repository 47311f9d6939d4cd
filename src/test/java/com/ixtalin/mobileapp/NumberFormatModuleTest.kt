/*
 * Drives NumberFormatModule through its React callbacks under Robolectric. It reads locale
 * settings for a currency that follows the amount (de-DE) and one that leads it (th-TH), then
 * formats numbers from option maps. Each callback is recorded as an argument list whose first
 * entry is the error and whose second is the result. The stored locale set through setLocale
 * applies when an options map has no locale.
 */
package com.ixtalin.mobileapp

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reacthost.RecordingCallback

@RunWith(RobolectricTestRunner::class)
class NumberFormatModuleTest {
    private val module = NumberFormatPackage()
        .getModule("NumberFormatModule", ReactApplicationContext(RuntimeEnvironment.getApplication())) as NumberFormatModule

    private fun settings(localeIdentifier: String): ReadableMap {
        module.setLocale(localeIdentifier)
        val callback = RecordingCallback()
        module.getNumberFormatSettings(callback)
        // A null first argument means success; the settings map is the second argument.
        assertNull(callback.args!![0])
        return callback.args!![1] as ReadableMap
    }

    @Test
    fun settingsForASuffixCurrency() {
        val de = settings("de-DE")
        assertEquals(",", de.getString("decimalSeparator"))
        assertEquals(".", de.getString("groupingSeparator"))
        assertEquals("€", de.getString("currencySymbol"))
        assertEquals("EUR", de.getString("currencyCode"))
        assertEquals("currency", de.getString("numberStyle"))
        assertEquals(2, de.getInt("decimalDigits"))
        assertEquals(false, de.getBoolean("isPrefixCurrency"))
        // German puts the euro after the amount with a space between them; Thai puts the baht
        // first with none.
        assertEquals(true, de.getBoolean("hasCurrencySpacing"))
    }

    @Test
    fun settingsForAPrefixCurrency() {
        val th = settings("th-TH")
        assertEquals(".", th.getString("decimalSeparator"))
        assertEquals(",", th.getString("groupingSeparator"))
        assertEquals("฿", th.getString("currencySymbol"))
        assertEquals("THB", th.getString("currencyCode"))
        assertEquals(true, th.getBoolean("isPrefixCurrency"))
        assertEquals(false, th.getBoolean("hasCurrencySpacing"))
    }

    private fun format(vararg options: Pair<String, Any>): List<Any?> {
        val map = WritableNativeMap()
        for ((key, value) in options) {
            // Only String, Boolean, Int and Double values are copied into the map; a value of any
            // other type is skipped silently.
            when (value) {
                is String -> map.putString(key, value)
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Double -> map.putDouble(key, value)
            }
        }
        val callback = RecordingCallback()
        module.formatCurrency(map, callback)
        return callback.args!!
    }

    private fun formatted(vararg options: Pair<String, Any>): Any? =
        format(*options).also { assertNull(it[0]) }[1]

    @Test
    fun formatsCurrencyForTheLocaleOptionOrTheStoredLocale() {
        // The separator before the euro is a no-break space (U+00A0), not a plain space.
        assertEquals("1.234,50\u00a0€", formatted("number" to 1234.5, "style" to "currency", "locale" to "de-DE"))
        module.setLocale("th-TH")
        // With no locale option, the th-TH locale stored just before is used.
        assertEquals("฿1,234.50", formatted("number" to 1234.5, "style" to "currency"))
    }

    @Test
    fun currencyCodeReplacesTheLocaleCurrencyUnlessUnknown() {
        // USD swaps in the dollar symbol but keeps German separators and placement; an unknown
        // code such as XYZ falls back to the locale's euro.
        assertEquals("1.234,50\u00a0$",
            formatted("number" to 1234.5, "style" to "currency", "locale" to "de-DE", "currencyCode" to "USD"))
        assertEquals("1.234,50\u00a0€",
            formatted("number" to 1234.5, "style" to "currency", "locale" to "de-DE", "currencyCode" to "XYZ"))
    }

    @Test
    fun formatsPercentAndPlainDecimal() {
        // 0.256 as a percent becomes 25,6 followed by a no-break space and %; maxFractionDigits 3
        // rounds 1234.5678 to 1.234,568.
        assertEquals("25,6\u00a0%", formatted("number" to 0.256, "style" to "percent", "locale" to "de-DE"))
        assertEquals("1.234,568", formatted("number" to 1234.5678, "locale" to "de-DE", "maxFractionDigits" to 3))
    }

    @Test
    fun currencySpacingIsAddedOrRemoved() {
        // True inserts a plain space after the baht where Thai has none; false removes German's
        // no-break space before the euro.
        assertEquals("฿ 1,234.50",
            formatted("number" to 1234.5, "style" to "currency", "locale" to "th-TH", "withCurrencySpacing" to true))
        assertEquals("1.234,50€",
            formatted("number" to 1234.5, "style" to "currency", "locale" to "de-DE", "withCurrencySpacing" to false))
    }

    @Test
    fun missingNumberAnswersTheError() {
        // Without a number, the error string comes first and the result is null.
        assertEquals(listOf("Missing or invalid 'number' parameter", null), format("style" to "currency"))
    }
}
