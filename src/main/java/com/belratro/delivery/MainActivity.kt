/*
 * Entry screen that checks permissions and login, then finds a delivery trip and hands it to
 * TripActivity. onCreate first copies launch extras into the credentials preferences. It then asks
 * for camera, location, background location and battery-optimization access one at a time,
 * restarting itself after each grant. Once all are granted and a device token exists, it sets up
 * HTTP, the database, the hardware scanner and a TripActivity launcher. A trip already stored
 * opens TripActivity at once; otherwise the server is queried through lookupTrips or lookupTrip. A
 * successful lookupTrip stores the trip and launches TripActivity, whose result starts a fresh
 * lookupTrips.
 */
package com.belratro.delivery

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.delivery.fragments.ChooseTripFragment
import com.belratro.delivery.models.CompactTrip
import com.belratro.delivery.models.Trip
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil
import com.belratro.delivery.utils.tables.TripTable

/**
 * Each permission request code is distinct so that onRequestPermissionsResult can tell which step
 * of the onCreate chain answered.
 */
const val CAMERA_PERMISSION_REQUEST_CODE = 1
const val COARSE_LOCATION_PERMISSION_REQUEST_CODE = 2
const val FINE_LOCATION_PERMISSION_REQUEST_CODE = 3
const val BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 4
const val REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_REQUEST_CODE = 5
/**
 * Largest trip count that lookupTrips still shows as a pick list; above it the manual lookup form
 * is shown.
 */
const val LIMIT = 5

class MainActivity : AppCompatActivity(), ChooseTripFragment.FragmentOnClickHandler {
    /**
     * Stays null when onCreate returns early for a permission or login step, which is why
     * onDestroy unregisters with a safe call.
     */
    private var scanner: ScannerInterface? = null
    private lateinit var tripNumberField: CustomTextInput
    private lateinit var appNameTxt: TextView
    private lateinit var lookupBtn: Button
    private lateinit var barcodeBtn: Button
    private lateinit var backBtn: Button
    private lateinit var noTripsText: TextView
    private lateinit var errorTxt: TextView
    private lateinit var tripNumberTxt: TextView
    private lateinit var orTxt: TextView
    private lateinit var reloadBtn: Button

    private lateinit var bigProgress: ConstraintLayout
    private lateinit var listContainer: LinearLayout

    /**
     * Like the views below it, this is only initialised once every permission check in onCreate
     * has passed.
     */
    lateinit var dbHelper: DbHelper
    lateinit var sharedPref: SharedPreferences
    /**
     * Registered in onCreate; its callback runs whenever TripActivity finishes, whether it was
     * opened from onCreate or from onFetchSuccess.
     */
    private lateinit var tripActivityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The preferences are opened before super.onCreate so that the extras can be saved first.
        sharedPref = this.getSharedPreferences(
            getString(R.string.credentials_file),
            Context.MODE_PRIVATE
        )

        val extras = this.intent.extras
        if (extras != null) {
            val editor = sharedPref.edit()
            // Each string extra is copied under the same key, so a caller that launches with
            // extras overwrites the stored login and trip data. With SharedPreferences, putString
            // with null removes the key.
            for (key in intArrayOf(
                R.string.saved_account_key,
                R.string.saved_email_key,
                R.string.deviceToken,
                R.string.userToken,
                R.string.json_trip_key
            )) {
                val k = getString(key)
                editor.putString(k, this.intent.getStringExtra(k))
            }
            for (key in intArrayOf(
                R.string.required_delivery_scan_key,
                R.string.allow_partial_delivery_key
            )) {
                val k = getString(key)
                // Flags missing from the intent default to true.
                editor.putBoolean(k, this.intent.getBooleanExtra(k, true))
            }
            editor.apply()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        this.window.setStatusBarColor(resources.getColor(R.color.purple))
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        appNameTxt = this.findViewById(R.id.sub_info_txt)
        val version = "2.0.7"
        val txt = appNameTxt.text
        appNameTxt.text = String.format("%s v%s", txt, version)

        errorTxt = this.findViewById(R.id.error_txt)
        noTripsText = this.findViewById(R.id.no_trips_txt)
        reloadBtn = this.findViewById(R.id.reload_btn)
        tripNumberField = this.findViewById(R.id.order_number_input)
        lookupBtn = this.findViewById(R.id.lookup_btn)
        barcodeBtn = this.findViewById(R.id.scan_barcode_btn)
        backBtn = this.findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            finish()
        }
        tripNumberTxt = this.findViewById(R.id.trip_number_txt)
        orTxt = this.findViewById(R.id.or_txt)
        bigProgress = this.findViewById(R.id.bigProgressBar)
        listContainer = this.findViewById(R.id.list_container)

        // Only one permission is requested per launch. The branch returns, and a grant restarts
        // the activity so this chain is checked again from the top until every branch passes.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            return
        } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), COARSE_LOCATION_PERMISSION_REQUEST_CODE)
            return
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), FINE_LOCATION_PERMISSION_REQUEST_CODE)
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE)
            return
        } else if (checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_REQUEST_CODE)
            return
        } else {
            val intent = Intent()
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Even after the permission check passes, the app must be exempt in system settings,
            // so the user is sent to the system exemption screen first.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                val activityResultContract =
                    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                        this.finish()
                        this.startActivity(intent)
                    }
                activityResultContract.launch(intent)
                return
            } else {
                val deviceToken = sharedPref.getString(getString(R.string.deviceToken), null)
                // No device token means no login yet, so the login deep link is opened and this
                // screen closes.
                if (deviceToken.isNullOrEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("belratro://login"))
                    startActivity(intent)
                    finish()
                    return
                }
            }
        }

        Http.init(this)

        dbHelper = DbHelper(this)

        setupTripLookup()

        // Scanner construction can throw, for example on devices without supported scanner
        // hardware, so a DummyScanner stands in to keep scanner non-null.
        try {
            scanner = Scanner(this)
            registerScanner()
        } catch (e: Exception) {
            scanner = DummyScanner()
        }

        val activityResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // On RESULT_OK the scanner is registered again so scans go to this screen.
                // Auto-opening a single trip then happens only after a successful return.
                if (it.resultCode == Activity.RESULT_OK) {
                    registerScanner()
                }
                lookupTrips(it.resultCode == Activity.RESULT_OK)
            }
        tripActivityLauncher = activityResultContract

        // A trip already stored in the database skips the lookup and resumes in TripActivity
        // directly.
        val trip = Converters.fetchFirstTripFromDataBase(dbHelper)
        if (trip == null) {
            // Only the trip table is cleared before the lookup starts.
            clearTrips()
            val tripNumber = sharedPref.getString(getString(R.string.trip_number_key), null)
            // A saved trip number is fetched directly; otherwise every PLANNED trip is listed.
            if (!tripNumber.isNullOrEmpty()) {
                lookupTrip(tripNumber)
            } else
                lookupTrips()

            StatusCodesUtil.reloadStatusCodes(this, sharedPref, dbHelper)
        } else {
            val intent = Intent(this, TripActivity::class.java)
            activityResultContract.launch(intent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show()
                    this.finish()
                    this.startActivity(this.intent)
                } else {
                    Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                    this.finish()
                }
            COARSE_LOCATION_PERMISSION_REQUEST_CODE, FINE_LOCATION_PERMISSION_REQUEST_CODE, BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "location permission granted", Toast.LENGTH_LONG).show()
                    this.finish()
                    this.startActivity(this.intent)
                } else {
                    Toast.makeText(this, "location permission denied", Toast.LENGTH_LONG).show()
                    this.finish()
                }
            REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_REQUEST_CODE ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "battery optimization ignoring permission granted",
                        Toast.LENGTH_LONG
                    ).show()
                    this.finish()
                    this.startActivity(this.intent)
                } else {
                    Toast.makeText(
                        this,
                        "battery optimization ignoring permission denied",
                        Toast.LENGTH_LONG
                    ).show()
                    this.finish()
                }
        }
    }

    /**
     * Lists trips whose status contains PLANNED and picks the screen from the server's total
     * count. With autoOpen false, a single trip is not opened and the screen is left unchanged.
     */
    private fun lookupTrips(autoOpen: Boolean = true) {
        bigProgress.visibility = View.VISIBLE
        // The string stored under the userToken key is used as the URL prefix.
        val belraTroBaseURL = sharedPref.getString(
            getString(R.string.userToken),
            null
        )

        val url = Uri.parse(
            "$belraTroBaseURL/api/v1/transport/trip/?current_status__icontains=PLANNED"
        ).toString()
        Http.makeApiGETRequest(this@MainActivity, url,
            { json ->
                val dataObjects = json.optJSONArray("results")
                // optInt gives 0 when total is missing, so a response without total shows the
                // no-trips message.
                val numberOfTrips = json.optInt("total")
                if (numberOfTrips == 0) {
                    showNoTripsMessage()
                } else if (numberOfTrips == 1) {
                    val data = dataObjects?.optJSONObject(0)
                    val tripNumber = data?.optInt("number")
                    if (autoOpen)
                        lookupTrip(tripNumber.toString())
                } else if (numberOfTrips <= LIMIT) {
                    val trips = Array(dataObjects?.length() ?: 0) {
                        CompactTrip.fromJson(dataObjects!!.optJSONObject(it)!!)
                    }
                    setupTripList(trips)
                } else {
                    setupTripLookup()
                }
            },
            { e ->
                val error = getString(Http.getErrorMsg(e!!))
                val errorMsg = String.format(error, "Trips")
                Toast.makeText(
                    this@MainActivity,
                    errorMsg,
                    Toast.LENGTH_SHORT
                ).show()
            }) {
            // This trailing lambda, passed to makeApiGETRequest, hides the progress overlay shown
            // at the start of the method.
            bigProgress.visibility = View.GONE
        }
    }

    /**
     * Runs on every focus gain or loss and starts a new animation set each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val img: ImageView = findViewById(R.id.ball_image_view)
        // Scales the image 1 to 2 to 1 in 800 ms and repeats forever, giving a pulsing ball; X and
        // Y run together so the shape is kept.
        val imgScaleXAnimator =
            ObjectAnimator.ofFloat(img, "scaleX", 1f, 2f, 1f).apply {
                duration = 800L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
            }
        val imgScaleYAnimator =
            ObjectAnimator.ofFloat(img, "scaleY", 1f, 2f, 1f).apply {
                duration = 800L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
            }
        val animatorSet = AnimatorSet().apply {
            playTogether(imgScaleXAnimator, imgScaleYAnimator)
        }
        animatorSet.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.unregister()
    }

    /**
     * Each scan writes the code into the input field and, when it is non-null, looks the trip up
     * at once.
     */
    private fun registerScanner() {
        this.scanner!!.register {
            tripNumberField.setText(it)
            if (it != null)
                lookupTrip(it)
        }
    }

    private fun showNoTripsMessage() {
        tripNumberField.visibility = View.GONE
        lookupBtn.visibility = View.GONE
        barcodeBtn.visibility = View.GONE
        noTripsText.visibility = View.VISIBLE
        reloadBtn.visibility = View.VISIBLE
        noTripsText.text = getString(R.string.no_trips_text)
        orTxt.visibility = View.GONE
        tripNumberTxt.visibility = View.GONE
        // Reload restarts the activity with its original intent, so onCreate runs the whole lookup
        // again.
        reloadBtn.setOnClickListener {
            finish()
            startActivity(intent)
        }
    }

    /**
     * Hides the manual lookup controls and shows one ChooseTripFragment per trip. A click on a
     * fragment comes back through fragmentOnClick.
     */
    private fun setupTripList(items: Array<CompactTrip>) {
        lookupBtn.visibility = View.GONE
        barcodeBtn.visibility = View.GONE
        tripNumberField.visibility = View.GONE
        listContainer.visibility = View.VISIBLE
        tripNumberTxt.visibility = View.GONE
        orTxt.visibility = View.GONE
        lookupBtn.visibility = View.GONE
        listContainer.visibility = View.VISIBLE
        val fragTransaction = this.supportFragmentManager.beginTransaction()
        // Fragments from an earlier list are removed, each in its own transaction, so a repeated
        // call does not stack a second list.
        for (frag in this.supportFragmentManager.fragments)
            this.supportFragmentManager.beginTransaction().remove(frag).commit()

        for (item in items) {
            val fragment = ChooseTripFragment()
            val fragmentArgs = Bundle()
            // Each fragment receives its trip through the "item" argument key.
            fragmentArgs.putParcelable("item", item)
            fragment.arguments = fragmentArgs
            fragTransaction.add(R.id.fragment_container, fragment)
        }
        fragTransaction.commit()
    }

    /**
     * Shows the manual entry form. The field is filled from the saved order number key, or left
     * empty when none is saved.
     */
    private fun setupTripLookup() {
        lookupBtn.visibility = View.VISIBLE
        barcodeBtn.visibility = View.VISIBLE
        tripNumberField.visibility = View.VISIBLE
        tripNumberTxt.visibility = View.VISIBLE
        listContainer.visibility = View.GONE
        orTxt.visibility = View.VISIBLE
        lookupBtn.visibility = View.VISIBLE
        listContainer.visibility = View.GONE

        val savedTripNo = sharedPref.getString(getString(R.string.saved_ordernumber_key), "")
        tripNumberField.setText(savedTripNo)
        // Only the key-down event triggers a lookup, so one Enter press starts a single request,
        // not one for down and one for up.
        tripNumberField.setOnKeyListener { _, keyCode, event ->
            // If the event is a key-down event on the "enter" button
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                lookupTrip(tripNumberField.text.toString())
                true
            } else false
        }

        lookupBtn.setOnClickListener {
            lookupTrip(tripNumberField.text.toString())
        }
        barcodeBtn.setOnClickListener {
            // The scanner screen reports back through a callback held by the core manager, not
            // through an activity result, so the callback is set before the screen starts.
            CameraBarCodeScannerActivityCallbackManager.setCallback { lookupTrip(it) }
            startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
        }
    }

    /**
     * Fetches a trip in two requests. The first searches by number and takes the url of the first
     * match; the second loads the full trip from that url. The progress overlay shown here is
     * hidden by onFetchFail or onFetchSuccess.
     */
    private fun lookupTrip(tripNumber: String) {
        tripNumberField.setText(tripNumber)
        val belraTroBaseURL = sharedPref.getString(
            getString(R.string.userToken),
            null
        )

        // Uri.encode escapes the number for the query; for example "12 3" becomes "12%203".
        val url =
            Uri.parse("$belraTroBaseURL/api/v1/transport/trip/?number=${Uri.encode(tripNumber)}").toString()
        bigProgress.visibility = View.VISIBLE
        Http.makeApiGETRequest(this, url,
            { listData ->
                val jsonResults = listData.optJSONArray("results")
                // No match is reported as a failure with no VolleyError, which gives the generic
                // no-trips message.
                if (jsonResults == null || jsonResults.length() == 0)
                    onFetchFail(tripNumber, null)
                else {
                    val tripUrl = jsonResults.getJSONObject(0).optString("url")
                    Http.makeApiGETRequest(this, tripUrl,
                        { data ->
                            val trip = Trip.fromJson(data)
                            if (trip != null) {
                                // clearDB runs before status codes reload and before the trip is
                                // inserted, so the fetched trip is written after whatever the
                                // clear removes.
                                dbHelper.clearDB()
                                StatusCodesUtil.reloadStatusCodes(this, sharedPref, dbHelper)
                                trip.insertIntoDB(dbHelper)
                                onFetchSuccess()
                            } else {
                                onFetchFail(tripNumber, null)
                            }
                        },
                        { e: VolleyError? ->
                            onFetchFail(tripNumber, e)
                        }
                    )
                }
            },
            { e ->
                onFetchFail(tripNumber, e)
            })
    }

    /**
     * With a VolleyError, the message is the error's string resource filled with "Trip" and the
     * number. Without one, used when the search is empty or the trip cannot be parsed, it is the
     * generic no-trips text.
     */
    private fun onFetchFail(tripNumber: String, e: VolleyError?) {
        val errorMsg = if (e != null) {
            val error = getString(Http.getErrorMsg(e))
            String.format(
                error,
                "Trip $tripNumber"
            )
        } else {
            getString(R.string.error_no_trips)
        }

        Toast.makeText(
            this@MainActivity,
            errorMsg,
            Toast.LENGTH_SHORT
        ).show()
        bigProgress.visibility = View.GONE

    }

    /**
     * TripActivity opens through the launcher, so its result comes back to the callback registered
     * in onCreate.
     */
    private fun onFetchSuccess() {
        val intent = Intent(this, TripActivity::class.java)
        tripActivityLauncher.launch(intent)
        bigProgress.visibility = View.GONE
    }

    /**
     * Called by ChooseTripFragment with the number of the trip the user picked.
     */
    override fun fragmentOnClick(tripNumber: Int) {
        lookupTrip(tripNumber.toString())
    }

    /**
     * Clears only the trip table through clearSingleDB, unlike the clearDB call in lookupTrip.
     */
    private fun clearTrips() {
        val tripTable = TripTable()
        dbHelper.clearSingleDB(tripTable)
    }
}
