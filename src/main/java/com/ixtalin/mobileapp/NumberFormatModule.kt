/*
 * Exposes to React Native a module that reports locale-dependent currency layout details and
 * formats numbers as decimal, percent or currency strings. setLocale stores a Locale in
 * customLocale, which the other two methods read when no locale is passed in. When customLocale is
 * unset, they build a locale from the device's country. Every locale is built by taking the region
 * part of an identifier and using it as both language and country. Results go back through the
 * callback with an error string first and a value second, and exactly one of them is non-null.
 */
package com.ixtalin.mobileapp

import android.util.Log
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class NumberFormatModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    
  /**
   * Set only by setLocale and null until then; while null, a locale built from the device's
   * country is used.
   */
  private var customLocale: Locale? = null
    
  override fun getName(): String {
    return "NumberFormatModule"
  }

  override fun getConstants(): Map<String, Any> = mapOf("moduleName" to name)

  @ReactMethod
  fun setLocale(localeIdentifier: String) {
    try {
      // Handle locale identifiers like "en-US", "ja-JP", "en-GB", etc.
      // Only the region part is used; it also serves as the language code
      val parts = localeIdentifier.split("-")
      // With exactly two parts the second is taken, otherwise the first: "en-GB" gives "GB", while
      // "en" gives "EN" and "zh-Hant-TW" gives "ZH".
      val countryCode = (if (parts.size == 2) parts[1] else parts[0]).uppercase(Locale.ROOT)
      // Locale lower-cases the language, so "GB" yields language "gb" with country "GB".
      val locale = Locale(countryCode, countryCode)
      
      customLocale = locale
      Log.d("NumberFormatModule", "✅ setLocale applied: $locale")
    } catch (ex: Exception) {
      Log.e("NumberFormatModule", "❌ Invalid locale identifier: $localeIdentifier")
      // On failure the plain device default is stored, not the country-based locale built in the
      // other methods.
      customLocale = Locale.getDefault()
    }
  }

  @ReactMethod
  fun getNumberFormatSettings(callback: Callback) {
    try {
      // Use custom locale if set, otherwise use device default
      val locale = customLocale ?: Locale.getDefault().let { 
        // The device's country becomes both language and country, matching the scheme setLocale
        // uses.
        Locale(it.country.uppercase(Locale.ROOT), it.country.uppercase(Locale.ROOT))
      }
      Log.d("NumberFormatModule", "📍 Using locale: $locale")
      val symbols = DecimalFormatSymbols(locale)

      val currencyFormat = NumberFormat.getCurrencyInstance(locale)
      val currency = if (currencyFormat is DecimalFormat) {
        currencyFormat.currency
      } else {
        // For a non-DecimalFormat instance, a missing currency falls back to the locale's own
        // currency.
        currencyFormat.currency ?: Currency.getInstance(locale)
      }

      // A sample amount is formatted only to find where the symbol sits and whether whitespace
      // separates it from the digits.
      val formatted = currencyFormat.format(1234)
      Log.d("NumberFormatModule", "💸 Formatted example: $formatted")

      // The symbol falls back to the locale's currency symbol and then to "$".
      val symbol = currency?.getSymbol(locale) ?: symbols.currencySymbol ?: "$"
      val isPrefix = formatted.startsWith(symbol)

      val hasSpacing = when {
        // The prefix case checks the character right after the symbol, so "$1,234.00" gives false.
        isPrefix -> formatted.length > symbol.length && formatted[symbol.length].isWhitespace()
        else -> {
          // The suffix case checks the character before the first occurrence: "1.234,00 €" has a
          // space at index 8, so it gives true. An absent symbol gives index -1 and false.
          val symbolIndex = formatted.indexOf(symbol)
          symbolIndex > 0 && formatted[symbolIndex - 1].isWhitespace()
        }
      }

      val result = WritableNativeMap().apply {
        putString("decimalSeparator", symbols.decimalSeparator.toString())
        putString("currencySymbol", symbol)
        // "USD" and two decimals are reported when no currency could be resolved.
        putString("currencyCode", currency?.currencyCode ?: "USD")
        putString("groupingSeparator", symbols.groupingSeparator.toString())
        putString("numberStyle", "currency")
        putInt("decimalDigits", currency?.defaultFractionDigits ?: 2)
        putBoolean("isPrefixCurrency", isPrefix)
        putBoolean("hasCurrencySpacing", hasSpacing)
      }

      // On success the error slot is null and the map is the value.
      callback.invoke(null, result)
    } catch (e: Exception) {
      callback.invoke("Error getting number format settings: ${e.message}", null)
    }
  }

  @ReactMethod
  fun formatCurrency(options: ReadableMap, callback: Callback) {
    // A missing or null number is rejected before any locale or formatter is built.
    if (!options.hasKey("number") || options.isNull("number")) {
      callback.invoke("Missing or invalid 'number' parameter", null)
      return
    }

    val number = options.getDouble("number")

    try {
      // Handle locale parameter
      val locale = try {
        // A non-empty locale option wins over customLocale, and it is parsed the same way
        // setLocale parses identifiers.
        if (options.hasKey("locale") && options.getString("locale")?.isNotEmpty() == true) {
          val customLocaleString = options.getString("locale")!!
          // Support locale identifiers like "en-US", "ja-JP", "en-GB", etc.
          // Only the region part is used; it also serves as the language code
          val parts = customLocaleString.split("-")
          val countryCode = (if (parts.size == 2) parts[1] else parts[0]).uppercase(Locale.ROOT)
          Locale(countryCode, countryCode)
        } else {
          // Use the module's custom locale if set, otherwise device default
          customLocale ?: Locale.getDefault().let { 
            Locale(it.country.uppercase(Locale.ROOT), it.country.uppercase(Locale.ROOT))
          }
        }
      } catch (e: Exception) {
        // If reading or parsing the option throws, the stored locale or the plain device default
        // is used instead.
        customLocale ?: Locale.getDefault()
      }
      // Any style other than currency or percent, including a missing one, formats as a plain
      // number.
      val style = options.getString("style")?.lowercase(Locale.ROOT) ?: "decimal"
      
      // Default min fraction digits depend on currency or style
      // JPY and other zero-decimal currencies have 0 fraction digits
        val defaultMinFractionDigits = when (style) {
          "currency" -> NumberFormat.getCurrencyInstance(locale).currency?.defaultFractionDigits ?: 2
          else -> 0
        }
        // Currency style defaults the minimum to the locale currency's fraction digits, taken
        // before any currencyCode option applies; other styles default to 0. The maximum then
        // defaults to at least 2, so JPY gets min 0 and max 2.
        val minFractionDigits = if (options.hasKey("minFractionDigits")) {
          options.getInt("minFractionDigits")
        } else {
        defaultMinFractionDigits
      }
      val maxFractionDigits = if (options.hasKey("maxFractionDigits")) {
        options.getInt("maxFractionDigits")
      } else {
        maxOf(minFractionDigits, 2)
      }
      
      val customCurrencyCode = options.getString("currencyCode")
      // A null value leaves the locale's own spacing untouched.
      val withCurrencySpacing = if (options.hasKey("withCurrencySpacing")) {
        options.getBoolean("withCurrencySpacing")
      } else null // null means don't modify spacing
      
      val formatter: NumberFormat = when (style) {
        "currency" -> NumberFormat.getCurrencyInstance(locale)
        "percent" -> NumberFormat.getPercentInstance(locale)
        else -> NumberFormat.getNumberInstance(locale)
      }

      // Set fraction digits
      formatter.minimumFractionDigits = minFractionDigits
      formatter.maximumFractionDigits = maxFractionDigits

      // Apply custom currency code if provided
      if (style == "currency" && customCurrencyCode?.isNotEmpty() == true) {
        try {
          // An unknown code throws IllegalArgumentException, and the locale's currency stays in
          // place.
          formatter.setCurrency(Currency.getInstance(customCurrencyCode))
        } catch (e: IllegalArgumentException) {
          // Invalid currency code, keep the default
          Log.w("NumberFormatModule", "Invalid currency code: $customCurrencyCode")
        }
      }
      
      // Apply custom currency spacing if provided and for DecimalFormat currency instances
      if (formatter is DecimalFormat && style == "currency" && withCurrencySpacing != null) {
        try {
          // The position of ¤ relative to the first # decides prefix or suffix. With spacing on,
          // "¤#,##0.00" becomes "¤ #,##0.00"; with it off, "#,##0.00 ¤" becomes "#,##0.00¤".
          val pattern = formatter.toPattern()
          val currencySymbolIndex = pattern.indexOf("¤")
          val numberIndex = pattern.indexOf("#")
          val isPrefix = currencySymbolIndex < numberIndex
          
          // Extract the core number pattern (everything except currency symbol)
          val corePattern = pattern.replace("¤", "").trim()
          
          // Create new pattern with custom spacing
          val newPattern = if (isPrefix) {
            "¤" + (if (withCurrencySpacing) " " else "") + corePattern
          } else {
            corePattern + (if (withCurrencySpacing) " " else "") + "¤"
          }
          
          formatter.applyPattern(newPattern)
          
        } catch (e: Exception) {
          // A failed rewrite is only logged, and formatting continues.
          Log.w("NumberFormatModule", "Could not modify currency spacing pattern - ${e.message}")
        }
      }

      // Any exception thrown above is reported as an error string with a null value instead.
      callback.invoke(null, formatter.format(number))
    } catch (e: Exception) {
      callback.invoke("Failed to format number: ${e.message}", null)
    }
  }
}
