/*
 * Picks one barcode-scanner backend for the running device and forwards each decoded barcode as a
 * string to a single callback. The constructor picks the hardware and calls its init() once.
 * register(callback) then stores the callback and starts delivery, and unregister() stops it. Most
 * backends use the shared intent filter and intentScanReceiver, which read the data extra named by
 * intentActionData. M3, Honeywell and Unitech replace this with their own SDK listener or
 * receiver. The callback is a lateinit field, so scans must not arrive before register() has
 * stored it.
 */
package com.belratro.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.m3.sdk.scannerlib.BarcodeListener
import com.m3.sdk.scannerlib.BarcodeManager
import java.util.Locale

class Scanner(val context: Context) : ScannerInterface {

    /**
     * Both are filled only by the base ScanHardware.init(). Read is the broadcast action the
     * filter matches, and Data is the extra key holding the barcode text.
     */
    private var intentActionRead: String? = null
    private var intentActionData: String? = null
    /**
     * Uninitialized until the first register() call. A scan delivered earlier throws
     * UninitializedPropertyAccessException, which only the Honeywell path catches.
     */
    private lateinit var callback: (String?) -> Unit
    private lateinit var filter: IntentFilter

    /**
     * Order matters because find() takes the first match. A manufacturer string containing
     * "unitech_electronic" also contains "unitech", so UNITECH_ELECTRONIC must stay ahead of
     * UNITECH. Each entry is an inner instance of a throwaway base ScanHardware() whose match
     * string is empty.
     */
    private val scanHardwares = arrayOf(
        ScanHardware().M3(), ScanHardware().NEWLAND(), ScanHardware().UNITECH_ELECTRONIC(),
        ScanHardware().UNITECH(), ScanHardware().CIPHERLAB(), ScanHardware().HONEYWELL(), ScanHardware().ZEBRA()
    )

    /**
     * The default behaviour is broadcast based: init() builds the filter from readIntentAction,
     * and register()/unregister() attach the shared intentScanReceiver to it. Subclasses without
     * an action override all three methods.
     */
    open inner class ScanHardware(
        val manufacturerScannerStringContains: String = "",
        private val readIntentAction: String? = null,
        private val dataIntentAction: String? = null
    ) {

        // Writes into the outer Scanner's fields, so only the one selected hardware should run
        // this.
        open fun init() {
            intentActionRead = readIntentAction
            intentActionData = dataIntentAction
            initIntentFilter()
        }

        open fun register() {
            context.registerReceiver(intentScanReceiver, filter)
        }

        open fun unregister() {
            context.unregisterReceiver(intentScanReceiver)
        }

        inner class CIPHERLAB : ScanHardware("cipherlab", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", "Decoder_Data")

        inner class M3 : ScanHardware("m3"){

            private lateinit var mManager: BarcodeManager
            override fun init() {
                // This override builds no intent filter, so the shared broadcast path is not used
                // for M3.
                mManager = BarcodeManager(context)
            }

            override fun register() {
                mManager.addListener(mScanListener)
            }

            /**
             * Only the single-argument onBarcode forwards data. The code-type and symbology
             * callbacks are ignored.
             */
            private val mScanListener: BarcodeListener = object : BarcodeListener {
                override fun onBarcode(barcode: String?) {
                    callback.invoke(barcode)
                }

                override fun onBarcode(barcode: String?, codeType: String?) {}

                override fun onGetSymbology(symbol: Int, value: Int) {}
            }

            override fun unregister() {
                mManager.removeListener(mScanListener)
                // The manager is dismissed here, but init() is not run again by register(), so a
                // later register() reuses this same instance.
                mManager.dismiss()
            }
        }

        inner class HONEYWELL : ScanHardware("honeywell") {
            private lateinit var manager: AidcManager
            private lateinit var barcodeReader: BarcodeReader
            private lateinit var listener: BarcodeReader.BarcodeListener

            /**
             * Walks the ContextWrapper chain until it reaches an Activity, or returns null when
             * the chain ends without one.
             */
            fun Context.getActivity(): Activity? {
                if (this is Activity) return this
                return if (this is ContextWrapper) baseContext.getActivity() else null
            }

            override fun init() {
                // Creation is asynchronous: the reader, claim and listener are set up inside the
                // callback, so they may still be uninitialized right after init() returns.
                AidcManager.create(context) { aidcManager ->
                    manager = aidcManager
                    try {
                        barcodeReader = manager.createBarcodeReader()
                        barcodeReader.claim()
                        listener = object : BarcodeReader.BarcodeListener {
                            override fun onBarcodeEvent(p0: BarcodeReadEvent?) {
                                // Read events are posted to the Activity's UI thread before the
                                // callback runs. The !! throws if the context does not wrap an
                                // Activity.
                                context.getActivity()!!.runOnUiThread {
                                    // Swallows the exception for scans that arrive before
                                    // register() has set the callback.
                                    try {
                                        callback.invoke(p0?.barcodeData)
                                    }catch (_: UninitializedPropertyAccessException){

                                    }
                                }
                            }
                            override fun onFailureEvent(p0: BarcodeFailureEvent?) {}
                        }
                        barcodeReader.addBarcodeListener(listener)
                    } catch (e: ScannerUnavailableException) {}
                }
            }

            override fun register() {
                // Each register() repeats the full asynchronous setup, creating and claiming a new
                // reader.
                this@HONEYWELL.init()
            }

            override fun unregister() {
                // These guards are needed because the asynchronous init may not have finished, or
                // may have failed with ScannerUnavailableException.
                if (this::barcodeReader.isInitialized && this::listener.isInitialized) {
                    barcodeReader.removeBarcodeListener(listener)
                }
            }

        }

        inner class ZEBRA : ScanHardware("zebra", "com.belratro.SCAN", "com.symbol.datawedge.data_string"){
            override fun init() {
                val createProfileIntent = Intent()
                createProfileIntent.action = "com.symbol.datawedge.api.ACTION"
                createProfileIntent.putExtra("com.symbol.datawedge.api.CREATE_PROFILE", "belratro")
                createProfileIntent.putExtra("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
                // The first broadcast creates the "belratro" profile only if it does not exist
                // yet. The second one then configures it.
                context.sendBroadcast(createProfileIntent)

                val profileConfig = Bundle()
                profileConfig.putString("PROFILE_NAME", "belratro")
                profileConfig.putString("PROFILE_ENABLED", "true")
                profileConfig.putString("CONFIG_MODE", "UPDATE") // Overwrites existing profile
                val barcodeConfig = Bundle()
                barcodeConfig.putString("PLUGIN_NAME", "INTENT")
                barcodeConfig.putString("RESET_CONFIG", "true")
                val barcodeProps = Bundle()
                val appConfig = Bundle()
                appConfig.putString("PACKAGE_NAME", context.packageName)
                appConfig.putStringArray("ACTIVITY_LIST", arrayOf("*")) //all activities
                barcodeProps.putString("intent_output_enabled", "true")
                // This must equal the readIntentAction passed to this class, because super.init()
                // builds the filter from that action.
                barcodeProps.putString("intent_action", "com.belratro.SCAN")
                barcodeProps.putString("intent_delivery", "2")
                barcodeConfig.putBundle("PARAM_LIST", barcodeProps)
                profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig)
                profileConfig.putParcelableArray("APP_LIST", arrayOf(appConfig))

                val setConfigIntent = Intent()
                setConfigIntent.action = "com.symbol.datawedge.api.ACTION"
                setConfigIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig)
                context.sendBroadcast(setConfigIntent)
                // Called last, after both configuration broadcasts have been sent, to set the
                // shared read/data fields and the filter.
                super.init()
            }

        }

        inner class NEWLAND : ScanHardware("newland", "com.hcdistributie.e_scanner.barcode_read", "com.hcdistributie.e_scanner.barcode_data")

        inner class UNITECH_ELECTRONIC : ScanHardware("unitech_electronic", "unitech.scanservice.data", "text")

        inner class UNITECH : ScanHardware("unitech") {
            var mVibrator: Vibrator? = null
            private val SCAN_ACTION = "android.intent.ACTION_DECODE_DATA"
            lateinit var soundPool: SoundPool
            var soundId = 0

            /**
             * Builds the shared filter directly instead of calling initIntentFilter(), and
             * registers its own mScanReceiver rather than intentScanReceiver.
             */
            override fun init() {
                val scanManager = ScanManager()
                scanManager.openScanner()
                scanManager.switchOutputMode(0)
                soundPool = SoundPool.Builder().setMaxStreams(1).build()
                soundId = soundPool.load("/etc/Scan_new.ogg", 1)
                scanManager.stopDecode()
                mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                filter = IntentFilter()
                // The action comes from the scanner's parameters. If the first returned value is
                // null or blank, the code falls back to SCAN_ACTION.
                var scanflag = scanManager.getParameterString(intArrayOf(200000, 200002))
                if (scanflag != null && !scanflag[0].isNullOrBlank()) {
                    filter.addAction(scanflag[0])
                } else {
                    filter.addAction(SCAN_ACTION)
                }
            }

            override fun register() {
                context.registerReceiver(mScanReceiver, filter)
            }

            private val mScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Sound and vibration are played on every received broadcast, before the data
                    // is parsed.
                    soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
                    // API 26 and newer use a 100 ms one-shot effect at amplitude 10. Older
                    // versions use the deprecated 150 ms vibrate call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (null != mVibrator) {
                            mVibrator!!.vibrate(
                                VibrationEffect.createOneShot(100, 10)
                            )
                        }
                    } else {
                        if (null != mVibrator) {
                            mVibrator!!.vibrate(150)
                        }
                    }

                    //get the scanned data
                    val barcode = intent.getByteArrayExtra("barcode")
                    val barcodelen = intent.getIntExtra("length", 0)
                    // Decodes the first "length" bytes with the platform default charset. For
                    // example, a 6-byte array with length 6 gives a 6-character ASCII string, and
                    // a missing length gives "". A missing byte array makes the callback receive
                    // null.
                    var barcodeStr: String? = barcode?.let { String(it, 0, barcodelen) }
                    callback.invoke(barcodeStr)
                }

            }

            override fun unregister() {
                context.unregisterReceiver(mScanReceiver);
            }
        }
    }

    /**
     * Stores the callback before registering, so events arriving during registration can use it.
     * Any exception from registration is swallowed.
     */
    override fun register(callback: (String?) -> Unit) {
        try {
            this.callback = callback
            this.scanHardware?.register()
        } catch (_: Exception) {

        }
    }

    override fun unregister() {
        try {
            // IllegalArgumentException is ignored, which unregisterReceiver throws when the
            // receiver was not registered, for example on a second unregister().
            this.scanHardware?.unregister()
        } catch (_: IllegalArgumentException) {

        }
    }

    private fun initIntentFilter() {
        filter = IntentFilter()
        // Only the read action is matched. The data key is looked up per intent in
        // intentScanReceiver.
        filter.addAction(intentActionRead)
    }

    private var scanHardware: ScanHardware? = null

    // Picks the first hardware whose name appears in the device manufacturer and initializes it once
    init {
        // Matching is a case-insensitive substring test on the lowercased manufacturer. If no
        // entry matches, the constructor throws a plain Exception.
        val hardware = scanHardwares.find {
            Build.MANUFACTURER.lowercase(Locale.ROOT).contains(it.manufacturerScannerStringContains)
        } ?: throw Exception()
        hardware.init()
        scanHardware = hardware
    }

    /**
     * Initialized after the init block, which is safe only because init() never touches this
     * receiver; register() reaches it after construction completes.
     */
    private val intentScanReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The value is null when the intent lacks the extra or intentActionData was never
                // set. That null is passed on to the callback unchanged.
                val result = intent.getStringExtra(intentActionData)
                callback.invoke(result)
            }
        }
}
