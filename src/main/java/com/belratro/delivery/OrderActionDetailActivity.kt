/*
 * Shows the detail screen for one or more trip actions handled together at a stop, and drives
 * their delivery: an optional scan, then a signature, then marking the trip actions completed.
 * onCreate reads the trip actions from the intent, derives their order actions, wires the views
 * and listeners, then renders everything through populateLayout, which runs again after signing
 * and after linking shipping units. The two result launchers form a chain: a successful scan
 * launches signing, a successful signature completes every trip action, and a cancelled result
 * from either closes the screen. isScanned and the two action lists are shared by the listeners,
 * the result callbacks and the layout code. Captured photos are uploaded once per order action.
 */
package com.belratro.delivery

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.core.StringUtils
import com.belratro.delivery.dialogs.LinkShippingUnitDialog
import com.belratro.delivery.fragments.SmallStopFragment
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.ShippingUnit
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.models.TripEvent
import com.belratro.delivery.models.TripEventType
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.location.LocationService
import java.util.Locale

class OrderActionDetailActivity : CameraAppCompatActivity()
{
    private lateinit var dbHelper: DbHelper
    /**
     * Decides whether the start button skips scanning; set in onCreate from the order actions, and
     * set to true once the scan activity returns OK.
     */
    private var isScanned = false

    /**
     * Built from tripActions, so it may be shorter than tripActions and its indexes need not match
     * theirs.
     */
    private lateinit var orderActions: ArrayList<OrderAction>
    private lateinit var tripActions: ArrayList<TripAction>

    // adapters
    private lateinit var fragmentManager: FragmentManager

    // buttons
    private lateinit var backBtn: Button
    private lateinit var navigateBtn: Button
    private lateinit var startNextBtn: Button
    private lateinit var notificationsBtn: Button
    private lateinit var collapseWeightTabBtn: ImageView
    private lateinit var linkShippingUnitsBtn: Button

    // view
    private lateinit var stopsFragmentsContainer: LinearLayout
    private lateinit var totalWeightTabContainer: LinearLayout

    // textviews
    private lateinit var attributesTypesTxt: TextView
    private lateinit var attributesValuesTxt: TextView

    private lateinit var additionalAttributeValuesTxt: TextView
    private lateinit var additionalAttributeCodesTxt: TextView

    private lateinit var clientCodeTxt: TextView
    private lateinit var companyTxt: TextView
    private lateinit var kgAttributesValuesTxt: TextView
    private lateinit var addressTxt: TextView

    // preferences
    private lateinit var sharedPref: SharedPreferences

    // Activity launchers
    private lateinit var signActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var scanActivityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_action_detail)

        // Both the extras bundle and the list are required here; the !! operators throw if either
        // is missing.
        tripActions = intent.extras!!.getParcelableArrayList("tripActions")!!
        // mapNotNull drops trip actions without an order action; populateLayout reads index 0 of
        // both lists, so each needs at least one element.
        orderActions = ArrayList(tripActions.mapNotNull{it.orderAction})


        backBtn = findViewById(R.id.back_btn)
        navigateBtn = findViewById(R.id.navigate_btn)
        startNextBtn = findViewById(R.id.startNext_btn)
        notificationsBtn = findViewById(com.belratro.core.R.id.camera_btn)
        attributesTypesTxt = findViewById(R.id.attribute_types_txt)
        linkShippingUnitsBtn = findViewById(R.id.link_shippingunit_btn)
        attributesValuesTxt = findViewById(R.id.attribute_values_txt)
        collapseWeightTabBtn = findViewById(R.id.collapse_weight_tab_btn)
        totalWeightTabContainer = findViewById(R.id.total_weight_container)
        stopsFragmentsContainer = findViewById(R.id.stops_container)
        additionalAttributeValuesTxt = findViewById(R.id.additional_attributes_values_txt)
        additionalAttributeCodesTxt = findViewById(R.id.additional_attributes_codes_txt)
        kgAttributesValuesTxt = findViewById(R.id.kg_value_txt)
        companyTxt = findViewById(R.id.company_txt)
        clientCodeTxt = findViewById(R.id.client_code_txt)
        addressTxt = findViewById(R.id.address_info_txt)

        // Connect to localDatabase
        dbHelper = DbHelper(this)

        // HEADER BUTTON ACTION
        backBtn.setOnClickListener{ finish() }

        // Computed before populateLayout, which reads it; all() on an empty list gives true, and
        // only a true result from each order action counts as scanned.
        isScanned = orderActions.all { orderAction -> orderAction.isSuccessfullyScanned() == true }

        // preferences
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Fragment adapter
        fragmentManager = supportFragmentManager

        // Set statusbar color dynamically to grey_blue
        window.statusBarColor = resources.getColor(R.color.grey_blue)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Launchers must be registered before the activity is started, which is why this happens
        // in onCreate rather than inside a click listener.
        setupActivityLaunchers()
        setButtonListeners()

        populateLayout()
    }

    private fun setupActivityLaunchers()
    {
        scanActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            result ->
            // ScanActivity stored the scans on its own copies, so every order action is reloaded
            // from the database, after a cancelled scan as after a successful one.
            for (orderAction in orderActions)
            {
                orderAction.fromDB(dbHelper)
            }
            // Any non-OK result, such as backing out of the scan, closes this screen as well
            // instead of returning to the details.
            if (result.resultCode != Activity.RESULT_OK)
            {
                finish()
            }
            else
            {
                navigateBtn.visibility = View.GONE
                // Marking scanned means a later tap on the start button goes straight to signing,
                // and the flow continues to signing right away.
                isScanned = true
                launchSignActivity()
            }
        }
        signActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            result ->
            if (result.resultCode == Activity.RESULT_OK)
            {
                // Read once, so every end event below carries the same coordinates; with no
                // location the trip actions are still completed but no ORDERACTION_END event is
                // stored.
                val lastLocation = LocationService.lastLocation
                for(tripAction in tripActions)
                {
                    tripAction.completed = true
                    tripAction.updateInDB(dbHelper)

                    if(lastLocation != null)
                    {
                        val te = TripEvent(System.currentTimeMillis(), lastLocation.first.toDouble(), lastLocation.second.toDouble(), tripAction.id.toString(), TripEventType.ORDERACTION_END)
                        te.insertIntoDB(dbHelper)
                    }
                }
                navigateBtn.visibility = View.GONE
                // Re-rendering hides the start button when every trip action is now completed and
                // a scan is done or not required.
                populateLayout()
            }
            else
            {
                finish()
            }
        }
    }

    private fun launchSignActivity()
    {
        val intent = Intent(this, SignActivity::class.java)
        intent.putExtra("orderActions", orderActions)
        signActivityLauncher.launch(intent)
    }

    private fun launchScanActivity()
    {
        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("orderActions", orderActions)
        scanActivityLauncher.launch(intent)
    }

    private fun setButtonListeners()
    {
        startNextBtn.setOnClickListener {
            val lastLocation = LocationService.lastLocation
            // Every tap records a fresh set of begin events with the current time.
            if(lastLocation != null)
            {
                // One ORDERACTION_BEGIN event per trip action, and only with a known location.
                for(tripAction in tripActions)
                {
                    val te = TripEvent(System.currentTimeMillis(), lastLocation.first.toDouble(), lastLocation.second.toDouble(), tripAction.id.toString(), TripEventType.ORDERACTION_BEGIN)
                    te.insertIntoDB(dbHelper)
                }
            }

            // The preference defaults to true, so a scan is required unless it is explicitly
            // turned off; when already scanned or not required, signing starts directly.
            if(isScanned || !sharedPref.getBoolean(getString(com.belratro.core.R.string.required_delivery_scan_key), true))
            {
                launchSignActivity()
            }
            else
            {
                launchScanActivity()
            }
        }

        notificationsBtn.setOnClickListener { startActivity(Intent(this, InfoActivity::class.java)) }

        navigateBtn.setOnClickListener {
            // Takes the last recipient address of the first order action only; last() throws if
            // there is none. For address "Main 1", zip "1000", city "Town", country "BE" the query
            // becomes "Main 1 1000, Town BE"; Locale.ENGLISH keeps formatting independent of the
            // device locale.
            val address = orderActions[0].addresses.last { orderAddress -> orderAddress.address_type == "recipient" }
            val uri = String.format(
                Locale.ENGLISH,
                "google.navigation:q=%s %s, %s %s",
                address.address,
                address.zipcode,
                address.city,
                address.country
            )
            val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        }

        collapseWeightTabBtn.setOnClickListener {
            // Toggles the weight panel and swaps the arrow drawable: down while collapsed, up
            // while expanded.
            if (totalWeightTabContainer.visibility == View.VISIBLE)
            {
                totalWeightTabContainer.visibility = View.GONE
                collapseWeightTabBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.down)
            } else
            {
                totalWeightTabContainer.visibility = View.VISIBLE
                collapseWeightTabBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.up)
            }
        }

        linkShippingUnitsBtn.setOnClickListener{
            // Only the first order action is linked; populateLayout shows this button only when
            // there is exactly one order action.
            val orderAction = orderActions.first()
            val allShippingUnits = orderAction.getAllShippingUnits()
            // Falls back to DummyScanner when constructing the scanner throws, so the dialog can
            // still be opened.
            val scanner: ScannerInterface = try {
                Scanner(this)
            } catch (e: Exception) {
                DummyScanner()
            }

            // Adds the linked shipping units to the order action, stores it and refreshes the view
            val onClick = { newShippingUnits: List<ShippingUnit> ->
                Log.d("WHUT", newShippingUnits.size.toString())
                orderAction.shipping_units.addAll(newShippingUnits)
                orderAction.upsertInDB(dbHelper)

                populateLayout()
            }

            // The dialog calls onClick with the shipping units it links.
            val dialog = LinkShippingUnitDialog(this, allShippingUnits, orderAction, scanner, onClick)

            dialog.show()
        }
    }

    /**
     * Lists one number per line in a dialog that can be dismissed by tapping outside or pressing
     * back.
     */
    private fun showNumbersDialog(titleText: String, numbers: List<String>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(titleText)
        builder.setMessage(numbers.joinToString("\n"))

        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    /**
     * Rebuilds every view from the current lists; it is safe to call repeatedly because the stop
     * fragments are removed and re-added in one transaction.
     */
    fun populateLayout()
    {
        // Same lookup as the navigate button; throws if the first order action has no recipient
        // address.
        val address = orderActions[0].addresses.last{orderAddress -> orderAddress.address_type == "recipient"}
        companyTxt.text = address.name

        addressTxt.text = StringUtils.formatHTML(String.format(getString(R.string.address_info), address.address, address.zipcode + ", " + address.city, address.country))

        val headerTitle: TextView = findViewById(com.belratro.core.R.id.header_title)
        // One order shows the first trip action's position and the first order action's number;
        // several orders show the consolidated title.
        if(orderActions.size > 1)
        {
            headerTitle.text = getString(R.string.order_action_detail_page_header_consolidated)
        }
        else
        {
            headerTitle.text = String.format(
                getString(R.string.order_action_detail_page_header),
                tripActions[0].position.toString(),
                orderActions[0].order_number.toString()
            )
        }
        // Tapping the header lists the order numbers only when several orders are consolidated;
        // with one order it does nothing.
        headerTitle.setOnClickListener{
            if(orderActions.size > 1) {
                showNumbersDialog(
                    getString(R.string.orders_beneath),
                    orderActions.map{orderAction -> orderAction.order_number.toString()}
                )
            }
        }

        // Weights of all order actions are summed, e.g. 2.5 and 4.0 kilograms give 6.5, then
        // formatted by the resource string.
        kgAttributesValuesTxt.text = String.format(getString(R.string.kg_attribute_value_txt), orderActions.sumOf{ orderAction -> orderAction.totalWeightKilograms() })
        clientCodeTxt.text = orderActions[0].order_client_code


        notificationsBtn.visibility = View.VISIBLE
        notificationsBtn.setCompoundDrawablesWithIntrinsicBounds(com.belratro.core.R.drawable.wrench, 0, 0, 0)

        // When neither scanned nor exempt from scanning, the start button keeps its current
        // visibility; the link button's visibility set here is always replaced by the check below.
        if (isScanned || !sharedPref.getBoolean(getString(com.belratro.core.R.string.required_delivery_scan_key), true))
        {
            if(tripActions.all { tripAction -> tripAction.completed == true}){
                startNextBtn.visibility = View.GONE
                linkShippingUnitsBtn.visibility = View.GONE
            }
            else
            {
                startNextBtn.visibility = View.VISIBLE
                linkShippingUnitsBtn.visibility = View.VISIBLE
            }
        }
        // The link button is shown only for a single order action that has not been scanned.
        if(orderActions.size == 1 && !isScanned)
        {
            linkShippingUnitsBtn.visibility = View.VISIBLE
        }
        else
        {
            linkShippingUnitsBtn.visibility = View.GONE
        }

        // Keys and values of the same map iterate in matching order, so each type lines up with
        // its quantity across the two text views.
        val attributesMap = Converters.getTypeQuantitiesFromOrderActions(orderActions)
        val attributesTypesCommaSeparated = attributesMap.keys.joinToString("<br>\n")
        val attributesQuantities = attributesMap.values.joinToString("<br>\n")

        attributesTypesTxt.text = StringUtils.formatHTML(String.format(getString(R.string.attributes_txt),attributesTypesCommaSeparated))
        attributesValuesTxt.text = StringUtils.formatHTML(String.format(getString(R.string.attributes_values_txt), attributesQuantities))


        // Codes and values come from the same flattened list, so the two columns stay aligned line
        // by line.
        val additionalAttributes = orderActions.flatMap { it.attributes }

        additionalAttributeCodesTxt.text = StringUtils.formatHTML(additionalAttributes.map{attr -> attr.code}.joinToString("<br>\n"))
        additionalAttributeValuesTxt.text = StringUtils.formatHTML(additionalAttributes.map{attr -> attr.value}.joinToString("<br>\n"))

        // With several trip actions the single-address details and navigation are hidden; this
        // code never makes them visible again.
        if(tripActions.size > 1)
        {
            navigateBtn.visibility = View.GONE
            clientCodeTxt.visibility = View.GONE
            companyTxt.visibility = View.GONE
            addressTxt.visibility = View.GONE
        }


        // Removes every fragment the manager holds, not only those in the stops container, before
        // adding one SmallStopFragment per order action.
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        for (frag in fragmentManager.fragments)
        {
            ft.remove(frag)
        }

        for (orderAction in orderActions)
        {
            val orderFragment = SmallStopFragment()
            val bundle = Bundle()
            bundle.putParcelable("item", orderAction)
            orderFragment.arguments = bundle
            ft.add(R.id.stops_container, orderFragment)
        }
        // Allows committing after the activity state is saved, as can happen when populateLayout
        // runs from a result callback, at the cost of that transaction not being restored.
        ft.commitAllowingStateLoss()
    }

    /**
     * Uploads the same encoded image once per order action, to the stored server URL followed by a
     * per-action path; for id 7 the path is /api/v1/orders/orderaction/7/add_file/.
     */
    override fun onSuccessfulImageCapture(encoded: String)
    {
        val photoSynchronisationURL: String? = sharedPref.getString(getString(R.string.server_url), null)

        for (orderAction in orderActions)
        {
            val url = Uri.parse(photoSynchronisationURL + "/api/v1/orders/orderaction/" + orderAction.id + "/add_file/").toString()
            Http.uploadImage(this, encoded, url, "ORDER_PICTURE")
        }
    }
}
