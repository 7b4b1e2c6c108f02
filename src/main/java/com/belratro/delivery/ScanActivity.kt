/*
 * Collects one or more order actions from the launch intent and pools all of their shipping units,
 * then lets the user mark units as scanned. A unit can be scanned by typing and pressing Enter, by
 * the hardware scanner callback or by the camera scanner, and each route ends in processScan.
 * processScan marks every unit whose code matches, saves it to the database and posts a SCANNED
 * status for it to the server. It then rebuilds the fragment list and closes with RESULT_OK once
 * no unscanned unit is left. The Next button can close early through completeScanning. The
 * hardware scanner is registered in onCreate and onResume and unregistered in onPause, and the
 * sound pool lasts from onCreate to onDestroy.
 */
package com.belratro.delivery

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.delivery.fragments.ShippingUnitFragment
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.ShippingUnit
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper

import org.json.JSONObject

import unnamed.ConfirmDialog

class ScanActivity : CameraAppCompatActivity() {
    internal lateinit var scanInput: CustomTextInput
    private lateinit var shippingUnits: ArrayList<ShippingUnit>
    private lateinit var loadCarrierInfoTxt: TextView
    private lateinit var orderActions: ArrayList<OrderAction>
    private lateinit var backBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var scanCameraBtn: Button
    private lateinit var kgTxt: TextView
    private lateinit var dbHelper: DbHelper
    private lateinit var fragmentManager: FragmentManager
    private lateinit var sharedPref: SharedPreferences
    private lateinit var notificationsBtn: Button
    private lateinit var companyTxt: TextView
    private lateinit var clientCodeTxt: TextView
    private var scanner: Scanner? = null
    /**
     * Counts finished sound loads, and playAudio stays silent until it reaches 2. The listener
     * counts every completion and does not check its status.
     */
    private var soundsLoaded = 0
    private var soundIdCorrect = 0
    private var soundIdError = 0
    private lateinit var soundPool: SoundPool

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        val extras = intent.extras
        // The activity needs an "orderActions" parcelable list in its extras, and the !! operators
        // throw if the extras or the list are absent.
        orderActions = extras!!.getParcelableArrayList("orderActions")!!
        // The header's camera_btn is reused here with a wrench icon, and it opens InfoActivity.
        notificationsBtn = findViewById(com.belratro.core.R.id.camera_btn)
        notificationsBtn.visibility = View.VISIBLE
        notificationsBtn.setCompoundDrawablesWithIntrinsicBounds(com.belratro.core.R.drawable.wrench, 0, 0, 0)
        backBtn = findViewById(R.id.back_btn)
        nextBtn = findViewById(R.id.next_btn)
        scanCameraBtn = findViewById(R.id.scan_camera_btn)
        scanInput = findViewById(R.id.scan_input)
        kgTxt = findViewById(R.id.kg_value_txt)
        fragmentManager = supportFragmentManager
        clientCodeTxt = findViewById(R.id.client_code_txt)
        companyTxt = findViewById(R.id.company_txt)
        loadCarrierInfoTxt = findViewById(R.id.load_carrier_types_txt)
        val orderNumberTxt = findViewById<TextView>(com.belratro.core.R.id.header_title)

        // Several order actions share one consolidated header. A single one shows its own client
        // code, recipient name and order number.
        if (orderActions.size > 1) {
            clientCodeTxt.text = this.getString(R.string.order_action_detail_page_header_consolidated)
            companyTxt.text = ""
            orderNumberTxt.text = this.getString(R.string.order_action_detail_page_header_consolidated)
        } else {
            clientCodeTxt.text = orderActions[0].order_client_code
            // Takes the last address typed "recipient"; last throws NoSuchElementException when
            // there is none.
            val address = orderActions[0].addresses.last { it.address_type == "recipient" }
            companyTxt.text = address.name
            orderNumberTxt.text = "Order: %s".format(orderActions[0].order_number.toString())
        }
        dbHelper = DbHelper(this)
        sharedPref = getSharedPreferences(getString(R.string.application_credentials_preference_key), Context.MODE_PRIVATE)
        // Any exception from creating or registering the scanner is swallowed. If the constructor
        // throws, scanner stays null and the lifecycle methods skip it.
        try {
            scanner = Scanner(this)
            registerScanner()
        } catch (e: Exception) {
        }
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Returns false, so the editor action is not consumed after processScan runs.
        scanInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE, KeyEvent.KEYCODE_ENTER -> processScan()
            }
            false
        }
        // Handles only key-down of ENTER or an unknown key code, and consumes it so the input does
        // not take the key.
        scanInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                processScan()
                return@setOnKeyListener true
            }
            false
        }
        notificationsBtn.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }
        // The weight shown is the sum over all pooled order actions, not over a single order.
        val totalKg = orderActions.map { it.totalWeightKilograms() }.sum()
        kgTxt.text = "%s KG".format(totalKg.toString())
        // The pool has to be filled before createAndShowFragments and processScan read it.
        shippingUnits = ArrayList()
        for (orderAction in orderActions) {
            shippingUnits.addAll(orderAction.getAllShippingUnits())
        }
        setButtonListeners()
        createAndShowFragments()
        fillLoadCarriersInfo()
        initAudioPool()
    }

    private fun setButtonListeners() {
        notificationsBtn.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }
        backBtn.setOnClickListener {
            finish()
        }
        nextBtn.setOnClickListener {
            // Units with scanned null or false both count as outstanding, so any of them triggers
            // the confirmation before completeScanning.
            val allNotScanned = shippingUnits.filter {
                it.scanned == null || it.scanned == false
            }
            if (allNotScanned.isNotEmpty()) {
                ConfirmDialog(
                        this,
                        this.getString(R.string.not_all_loadcarriers_scanned),
                        this.getString(R.string.planner_will_be_notified_loadcarrier),
                        this.getString(R.string.yes_stop_complete),
                        { completeScanning() }
                ).show()
            } else {
                completeScanning()
            }
        }
        scanCameraBtn.setOnClickListener {
            // Puts the camera result in the input and processes it, the same path as a typed Enter.
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                scanInput.setText(value)
                processScan()
            }
            startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
        }
    }

    override fun onPause() {
        if (scanner != null) {
            scanner!!.unregister()
        }
        super.onPause()
    }

    override fun onResume() {
        if (scanner != null) {
            registerScanner()
        }
        super.onResume()
    }

    override fun onDestroy() {
        releaseAudioPool()
        super.onDestroy()
    }

    private fun registerScanner() {
        // Null scan values are ignored, and a non-null value goes into the input so processScan
        // reads it from there.
        scanner!!.register {
            if (it != null) {
                scanInput.setText(it)
                processScan()
            }
        }
    }

    private fun processScan() {
        val scannedCode = scanInput.text.toString()
        // Matching is exact string equality, and several units can share one code. For example, if
        // three units carry code X and one is already scanned, the success sound plays three times
        // and two statuses are posted.
        val foundShippingUnits = shippingUnits.filter {
            it.code == scannedCode
        }
        if (foundShippingUnits.isNotEmpty()) {
            scanInput.setGreenBorder()
            foundShippingUnits.forEach {
                playAudio(true)
                // A unit scanned before already had its status posted.
                if (it.scanned == true) return@forEach
                it.scanned = true
                it.updateInDB(dbHelper)
                val scannedStatusCode = StatusCode.Empty("SCANNED", StatusCodeResource.SHIPPINGUNIT)
                // Looks up the SCANNED shipping-unit status in the local database. If no id is
                // found, the unit is still marked and saved locally, but nothing is posted.
                scannedStatusCode.fromDB(dbHelper)
                if (scannedStatusCode.id != null) {
                    val putData = JSONObject()
                    putData.put("type", scannedStatusCode.id.toString())
                    putData.put("description", "scanned ${it.code}")
                    val uploadStatusCodeUrl =
                            sharedPref.getString(getString(R.string.sharedpreferences_hostname), null) + "/api/v1/transport/shippingunit/${it.id}/add_status/"
                    // Success is ignored. On failure a toast is shown, and the scanned flag saved
                    // above stays true.
                    Http.makeApiPOSTRequest(
                            this,
                            uploadStatusCodeUrl,
                            putData,
                            { },
                            {
                                Toast.makeText(this, getString(R.string.status_code_upload_failed), Toast.LENGTH_SHORT).show()
                            }
                    )
                }
            }
        } else {
            scanInput.setErrorBorder()
            playAudio(false)
        }
        // Runs after both matching and failing scans, so the list always shows the current flags.
        createAndShowFragments()
        // Finish once every shipping unit has been scanned
        if (!shippingUnits.any { it.scanned != true }) {
            Toast.makeText(this, this.getString(R.string.scanned_everything), Toast.LENGTH_SHORT).show()
            val returnIntent = Intent()
            this.setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun createAndShowFragments() {
        // Remove existing fragments first
        for (fragment in fragmentManager.fragments) {
            // Removes every fragment the manager holds, not only the shipping-unit ones.
            // commitAllowingStateLoss lets this run even after the state has been saved.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        // Then create new fragments
        val groupedShippingUnits = shippingUnits.sortedBy { it.scanned }.groupBy { it.code }
        // The loop variable shadows the field and holds only the units of one code, passed as one
        // fragment's argument list.
        for ((code, shippingUnits) in groupedShippingUnits) {
            val fragment = ShippingUnitFragment()
            val args = Bundle()
            args.putParcelableArrayList("shippingUnits", ArrayList(shippingUnits))
            fragment.arguments = args
            val shippingUnitTransaction = fragmentManager.beginTransaction()
            shippingUnitTransaction.add(R.id.fragment_container, fragment)
            shippingUnitTransaction.commitAllowingStateLoss()
        }
    }

    fun completeScanning() {
        // Only null flags become false and are saved, while true and false units are left as they
        // are. Both this path and the all-scanned path return RESULT_OK.
        val scannedNullUnits = shippingUnits.filter {
            it.scanned == null
        }
        for (shippingUnit in scannedNullUnits) {
            shippingUnit.scanned = false
            shippingUnit.updateInDB(dbHelper)
        }
        val returnIntent = Intent()
        this.setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun fillLoadCarriersInfo() {
        val typeCount = Converters.getTypeQuantitiesFromOrderActions(orderActions)
        // Formats each type and its quantity as "key: value" joined by commas, in the map's
        // iteration order. For example, {A=2, B=5} gives "A: 2, B: 5".
        val output = typeCount.map { "%s: %s".format(it.key, it.value) }.joinToString(", ")
        loadCarrierInfoTxt.text = output
    }

    override fun onSuccessfulImageCapture(encoded: String) {
        val hostname = sharedPref.getString(getString(R.string.sharedpreferences_hostname), null)
        for (orderAction in orderActions) {
            // Uploads the same encoded image once per order action, each to that action's add_file
            // endpoint with the ORDER_PICTURE label.
            val stringUrl = Uri.parse(hostname + "/api/v1/orders/orderaction/" + orderAction.id + "/add_file/").toString()
            Http.uploadImage(this, encoded, stringUrl, "ORDER_PICTURE")
        }
    }

    private fun initAudioPool() {
        // Allows up to 10 sounds to play at once. The pool is released in onDestroy.
        soundPool = SoundPool.Builder().setMaxStreams(10).build()
        soundPool.setOnLoadCompleteListener { _, _, _ ->
            soundsLoaded +=1
        }
        // The raw resources are found by name at runtime, and load returns the sound id that
        // playAudio passes to play.
        soundIdCorrect = soundPool.load(applicationContext, resources.getIdentifier("scan_correct", "raw", applicationContext.packageName), 1)
        soundIdError = soundPool.load(applicationContext, resources.getIdentifier("scan_error", "raw", applicationContext.packageName), 1)
    }

    private fun releaseAudioPool() {
        soundPool.release()
    }

    private fun playAudio(correct: Boolean) {
        if (soundsLoaded >= 2) {
            // Plays at full volume on both channels, with priority 0, no loop and normal rate.
            // Scans made before both sounds have loaded stay silent.
            soundPool.play(if (correct) soundIdCorrect else soundIdError, 1F, 1F, 0, 0, 1F)
        }
    }
}
