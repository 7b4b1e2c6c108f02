/*
 * Stateless helpers that turn nullable or raw values into display text and back. Numbers are
 * formatted through string resources and stripped of trailing zeros. Dates are converted between a
 * caller-supplied pattern and the system locale's date style. A set of null/empty normalizers
 * treats the literal text "null" as missing. The normalizers build on each other: nullToDash
 * delegates to nullToEmpty, and VASActivity chains nullToEmpty with emptyToNull to turn absent
 * JSON fields into Kotlin nulls.
 */
package com.belratro.core

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64
import androidx.core.os.ConfigurationCompat
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat

object StringUtils {

    /**
     * A null value is printed as 0 through the int_format resource.
     */
    fun formatNumber(context: Context, value: Int?): String {
        return context.resources.getString(R.string.int_format, value ?: 0)
    }

    /**
     * Null is printed as 0, and the formatted text then goes through trimTrailingZero, so a
     * resource result of "2.50" comes back as "2.5".
     */
    fun formatNumber(context: Context, value: Float?): String {
        val formatted = context.resources.getString(R.string.float_format, value ?: 0f)
        return trimTrailingZero(formatted)
    }

    /**
     * Same as the Float overload, with a null Double treated as 0.0.
     */
    fun formatNumber(context: Context, value: Double?): String {
        val formatted = context.resources.getString(R.string.float_format, value ?: 0.0)
        return trimTrailingZero(formatted)
    }

    // Drops trailing zeros after the locale's decimal separator, and the separator itself if nothing remains
    private fun trimTrailingZero(value: String): String {
        val decimalSeparator = DecimalFormatSymbols.getInstance().decimalSeparator.toString()
        // Without this guard the regex below would strip zeros from whole numbers and turn "100"
        // into "1".
        if (!value.contains(decimalSeparator)) return value
        // "3.000" first loses its zeros to become "3.", then loses the separator to become "3";
        // "3.050" becomes "3.05".
        return value.replace("0+$".toRegex(), "").let {
            if (it.endsWith(decimalSeparator)) it.dropLast(1) else it
        }
    }

    /**
     * Uses the legacy-mode overload on API 24 and later and the deprecated one-argument overload
     * below that.
     */
    fun formatHTML(str: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(str)
        }
    }

    /**
     * Parses dateStr with the caller's pattern and re-formats it in the given DateFormat style. A
     * null input, a null parse result or a ParseException all yield an empty string.
     */
    fun parseDateToLocalized(
        dateParseFormat: SimpleDateFormat,
        dateStr: String?,
        dateStyle: Int = DateFormat.SHORT
    ): String {
        // The locale is the first one in the system-wide configuration, not the one from a
        // Context.
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        if (dateStr == null) return ""

        try {
            val date = dateParseFormat.parse(dateStr)
            if (date == null) return ""
            val dateFormat: DateFormat = DateFormat.getDateInstance(dateStyle, locale)
            return dateFormat.format(date)
        } catch (_: ParseException) {}

        return ""
    }

    /**
     * Inverse of parseDateToLocalized: it reads a date written in the system locale's style and
     * writes it in the caller's pattern. Null or unparseable input gives an empty string.
     */
    fun parseDateFromLocalized(
        dateParseFormat: SimpleDateFormat,
        dateStr: String?,
        dateStyle: Int = DateFormat.SHORT
    ): String {
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        if (dateStr == null) return ""
        try {
            val dateFormat: DateFormat = DateFormat.getDateInstance(dateStyle, locale)
            val date = dateFormat.parse(dateStr)
            if (date == null) return ""
            return dateParseFormat.format(date)
        } catch (_: ParseException) {}
        return ""
    }

    // Blank input and the literal text "null" both count as empty
    fun nullToEmpty(str: String?): String {
        return if (str == null || str.isBlank() || str == "null")
            ""
        else
            str
    }

    /**
     * Only the zero-length string maps to null and blank text is kept, so VASActivity passes
     * values through nullToEmpty first.
     */
    fun emptyToNull(str: String): String? {
        return if (str.isEmpty()) {
            null
        } else {
            str
        }
    }

    /**
     * Null, "", "null" and the "-" placeholder all count as empty, but unlike nullToEmpty a
     * whitespace-only string does not.
     */
    fun checkIfEmpty(str: String?): Boolean {
        return str == null || str.isEmpty() || str == "null" || str == "-"
    }

    fun nullToDash(str: String?): String {
        return if (nullToEmpty(str).isEmpty()) {
            "-"
        } else {
            // The assertion holds because nullToEmpty turns null into "", so this branch only runs
            // with a non-null str, which is returned as given.
            str!!
        }
    }

    fun bitMapToBase64String(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT inserts line breaks
        // into long output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Maps 1 to true and 0 to false; null and every other number give null, so 2 is not read as
     * true.
     */
    fun intToBool(integer: Int?): Boolean? {
        return if (integer == 1) {
            true
        } else if (integer == 0) {
            false
        } else null
    }
}
