/*
 * Tests how Scanner picks its barcode source from the device manufacturer and hands reads to the
 * registered callback. Each test sets the manufacturer before building a Scanner and registers a
 * callback that appends to read. It then reads once, unregisters and reads again, so only the
 * first code may appear. Broadcasts and Honeywell reads reach the callback through the main
 * looper, hence idle() after each.
 */
package com.belratro.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.honeywell.aidc.AidcManager
import com.m3.sdk.scannerlib.BarcodeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val read = ArrayList<String?>()

    /**
     * The manufacturer is set before the Scanner is built, because the source it picks follows
     * that value.
     */
    private fun scanner(maker: String): Scanner {
        ShadowBuild.setManufacturer(maker)
        return Scanner(activity).also { it.register { code -> read.add(code) } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun broadcastScannersHandTheReadBarcodeToTheCallbackUntilUnregistered() {
        // Each entry holds a manufacturer, the broadcast action its scanner sends and the extra
        // that carries the code.
        val makers = listOf(
            Triple("CipherLab", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", "Decoder_Data"),
            Triple("Newland", "com.hcdistributie.e_scanner.barcode_read", "com.hcdistributie.e_scanner.barcode_data"),
            Triple("Unitech_Electronic", "unitech.scanservice.data", "text"),
            Triple("Zebra Technologies", "com.belratro.SCAN", "com.symbol.datawedge.data_string"),
        )
        for ((maker, action, extra) in makers) {
            read.clear()
            val scanner = scanner(maker)
            activity.sendBroadcast(Intent(action).putExtra(extra, "$maker-1"))
            idle()
            scanner.unregister()
            activity.sendBroadcast(Intent(action).putExtra(extra, "$maker-2"))
            idle()
            assertEquals(maker, listOf("$maker-1"), read)
        }
        // For Zebra the scanner also sends DataWedge commands: first one that creates the
        // "belratro" profile, then a config that routes scans to com.belratro.SCAN for this
        // package.
        val dataWedge = shadowOf(activity.application).broadcastIntents.filter { it.action == "com.symbol.datawedge.api.ACTION" }
        assertEquals("belratro", dataWedge[0].getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"))
        val config = dataWedge[1].getBundleExtra("com.symbol.datawedge.api.SET_CONFIG")!!
        assertEquals("com.belratro.SCAN",
            config.getBundle("PLUGIN_CONFIG")!!.getBundle("PARAM_LIST")!!.getString("intent_action"))
        assertEquals(activity.packageName, (config.getParcelableArray("APP_LIST")!![0] as Bundle).getString("PACKAGE_NAME"))
    }

    @Test
    fun unitechReadsTheScanManagersDecodeBroadcast() {
        // "Unitech" is a different manufacturer from "Unitech_Electronic" above, and it listens
        // for a different broadcast.
        val scanner = scanner("Unitech")
        val bytes = "U-123xx".toByteArray()
        // The byte array is longer than the length extra, so only its first 5 bytes, "U-123",
        // count.
        activity.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", bytes).putExtra("length", 5))
        idle()
        scanner.unregister()
        activity.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", bytes).putExtra("length", 5))
        idle()
        assertEquals(listOf("U-123"), read)
    }

    @Test
    fun honeywellHandsTheReadersBarcodeOnTheUiThread() {
        val scanner = scanner("Honeywell")
        AidcManager.reader.read("H-1")
        idle()
        scanner.unregister()
        AidcManager.reader.read("H-2")
        idle()
        assertEquals(listOf("H-1"), read)
    }

    @Test
    fun m3HandsTheBarcodeManagersBarcode() {
        val scanner = scanner("M3 Mobile")
        // There is no idle here; the test expects the M3 read to reach the callback without
        // running the looper.
        BarcodeManager.current.scan("M-1", "QR")
        scanner.unregister()
        BarcodeManager.current.scan("M-2", "QR")
        assertEquals(listOf("M-1"), read)
    }

    @Test
    fun anyOtherMakerHasNoScanner() {
        ShadowBuild.setManufacturer("Acme Phones")
        // For an unknown manufacturer, constructing the Scanner itself fails.
        assertTrue(runCatching { Scanner(activity) }.isFailure)
    }
}
