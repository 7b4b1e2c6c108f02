/*
 * Tests StringUtils, Helpers.toDP/toSP and Http.getErrorMsg under Robolectric, with the
 * application as context. Each test runs one rule through its edge cases in turn: null and whole
 * numbers, dates that fail to parse or are null, blank and "null" strings, screen density, and
 * each Volley error subclass.
 */
package com.belratro.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TextTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun numbersLoseTrailingZerosOnlyAfterTheSeparator() {
        // 12.5f keeps its fraction, 3.0 drops ".0", 100 keeps its zeros because they come before
        // the separator, and null prints "0".
        assertEquals("12.5", StringUtils.formatNumber(context, 12.5f))
        assertEquals("3", StringUtils.formatNumber(context, 3.0))
        assertEquals("0", StringUtils.formatNumber(context, null as Double?))
        assertEquals("100", StringUtils.formatNumber(context, 100))
    }

    @Test
    @Config(qualifiers = "en-rUS")
    fun datesAreLocalizedBothWaysAndBadInputGivesEmpty() {
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val localized = StringUtils.parseDateToLocalized(iso, "2026-12-17")
        // The US locale fixes the short localized form, so 2026-12-17 becomes 12/17/26 and parses
        // back to the same ISO date.
        assertEquals("12/17/26", localized)
        assertEquals("2026-12-17", StringUtils.parseDateFromLocalized(iso, localized))
        // Text that cannot be parsed, and null, both give an empty string rather than an
        // exception.
        assertEquals("", StringUtils.parseDateToLocalized(iso, "17 december"))
        assertEquals("", StringUtils.parseDateFromLocalized(iso, "not a date"))
        assertEquals("", StringUtils.parseDateToLocalized(iso, null))
    }

    @Test
    fun emptyNullAndDashRules() {
        // The literal "null" and whitespace-only strings become empty, but text with content keeps
        // its surrounding spaces.
        assertEquals("", StringUtils.nullToEmpty("null"))
        assertEquals("", StringUtils.nullToEmpty("  "))
        assertEquals(" a ", StringUtils.nullToEmpty(" a "))
        assertNull(StringUtils.emptyToNull(""))
        assertEquals("-", StringUtils.nullToDash(null))
        assertEquals("x", StringUtils.nullToDash("x"))
        // A lone dash, as nullToDash produces, counts as empty, while "0" does not.
        assertTrue(StringUtils.checkIfEmpty("-"))
        assertFalse(StringUtils.checkIfEmpty("0"))
        // 1 maps to true, 0 to false and any other number to null.
        assertEquals(listOf(true, false, null), listOf(1, 0, 2).map { StringUtils.intToBool(it) })
        // formatHTML drops the tags and leaves only the text.
        assertEquals("bold", StringUtils.formatHTML("<b>bold</b>").toString())
    }

    @Test
    fun aBitmapBecomesBase64OfItsPng() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // The Base64 string is decoded and read back as an image, so the round trip is checked by
        // its 3 x 2 size.
        val png = Base64.decode(StringUtils.bitMapToBase64String(bitmap), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(listOf(3, 2), listOf(decoded.width, decoded.height))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dpAndSpFollowTheDisplayDensity() {
        // xhdpi has a density of 2, so 24 dp gives 48 px and 1.5 gives 3; at the default font
        // scale, 12 sp gives 24.
        assertEquals(48, Helpers.toDP(context, 24))
        assertEquals(3, Helpers.toDP(context, 1.5))
        assertEquals(24, Helpers.toSP(context, 12))
    }

    @Test
    fun everyFailureKindHasItsMessage() {
        // NoConnectionError is a NetworkError, so both get the network message; a plain
        // VolleyError matches no subclass and gets the unknown message.
        assertEquals(R.string.request_error_network, Http.getErrorMsg(NoConnectionError()))
        assertEquals(R.string.request_error_network, Http.getErrorMsg(NetworkError()))
        assertEquals(R.string.request_error_server, Http.getErrorMsg(ServerError()))
        assertEquals(R.string.request_error_auth, Http.getErrorMsg(AuthFailureError()))
        assertEquals(R.string.request_error_parse, Http.getErrorMsg(ParseError()))
        assertEquals(R.string.request_error_timeout, Http.getErrorMsg(TimeoutError()))
        assertEquals(R.string.request_error_unknown, Http.getErrorMsg(VolleyError()))
    }
}
