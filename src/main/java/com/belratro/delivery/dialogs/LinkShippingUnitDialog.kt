/*
 * Shows a full-screen dialog where load carrier codes, typed or scanned, are looked up on the
 * backend and collected into a list shown on screen. Each code goes through a search request and,
 * if exactly one match comes back, a second request for that unit's details. The unit is then
 * appended to shippingUnits and the list is redrawn. The list starts with the units passed in. On
 * save, only units not in that starting list are posted to the order, one request each, and
 * onComplete receives those whose post succeeded.
 */
package com.belratro.delivery.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.ScannerInterface
import com.belratro.delivery.R
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.ShippingUnit
import org.json.JSONObject

/**
 * Dialog for adding handling units (loadcarriers) to an order
 *
 * @param onComplete Callback that is called on save with the shipping units that were added to the order
 */
class LinkShippingUnitDialog(
    activity: FragmentActivity,
    private var initialShippingUnits: List<ShippingUnit>,
    orderAction: OrderAction,
    private var scanner: ScannerInterface,
    onComplete: (List<ShippingUnit>) -> Unit,
) : Dialog(
    activity,
    android.R.style.Theme_Material_Light_NoActionBar_Fullscreen,
) {
    /**
     * Working list shown on screen: it starts as a copy of initialShippingUnits, grows with each
     * looked-up unit and shrinks when the adapter's remove callback fires.
     */
    val shippingUnits = ArrayList<ShippingUnit>()
    /**
     * Holds the backend domain that both the lookup URLs and the post URL are built from.
     */
    private val sharedPref: SharedPreferences = activity.getSharedPreferences(
        activity.getString(R.string.belratro_preferences),
        Context.MODE_PRIVATE
    )
    internal lateinit var shippingUnitCodeInput: CustomTextInput
    internal lateinit var activity: Activity
    internal lateinit var orderAction: OrderAction

    private var progressIndicator: ProgressBar
    private var shippingUnitsLinearLayout: LinearLayout
    private var cancelButton: TextView
    private var saveButton: Button

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_link_shipping_unit)

        // The lateinit fields are assigned here from the constructor parameters, before
        // showLoadCarriers and registerScanner run at the end of init and read them.
        this.activity = activity
        this.initialShippingUnits = initialShippingUnits // we use this to distinquish the new handling units
        this.shippingUnits.addAll(initialShippingUnits)
        this.orderAction = orderAction
        this.scanner = scanner
        this.shippingUnitCodeInput = findViewById<CustomTextInput>(R.id.shippingunit_code_input)
        // Each of these action ids, and the enter key code, starts a lookup of the text currently
        // in the input.
        this.shippingUnitCodeInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Android clients behave differently according to ImeOptions
                // Need to handle them all
                EditorInfo.IME_NULL,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE,
                KeyEvent.KEYCODE_ENTER,
                -> {
                    fetchShippingUnit(this.shippingUnitCodeInput.text.toString())
                }
            }
            // Returning false lets the view go on handling the action as it normally would.
            false
        }

        shippingUnitsLinearLayout = findViewById<LinearLayout>(R.id.shipping_unit_list)
        progressIndicator = findViewById<ProgressBar>(R.id.lookup_progress)

        // The header view id comes from the core module's resources, not from this module's R.
        val headerTxt: TextView = findViewById(com.belratro.core.R.id.header_title)
        headerTxt.text = context.getString(R.string.add_shippingunit)

        cancelButton = findViewById<TextView>(R.id.back_btn)
        cancelButton.setText(R.string.cancel_txt)
        cancelButton.setOnClickListener {
            dismiss()
        }
        saveButton = findViewById<Button>(R.id.save_btn)
        saveButton.setText(R.string.save_txt)
        saveButton.setOnClickListener {
            // Save does not dismiss at once: dismiss and onComplete run only after every new
            // unit's POST has reported back. When nothing new was added, they run at once with an
            // empty list.
            addShippingUnitsToOrder {
                dismiss()
                onComplete(it)
            }
        }

        // Draws the initial units before registering the scanner, so the list is visible before
        // any scan arrives.
        showLoadCarriers()
        registerScanner()
    }

    private fun registerScanner() {
        // The scanned value is written into the input before the lookup, and a null scan only
        // updates the input.
        scanner.register {
            this.shippingUnitCodeInput.setText(it)
            if (it != null) {
                fetchShippingUnit(it)
            }
        }
    }

    /**
     * Add the new shipping units to the order action.
     */
    private fun addShippingUnitsToOrder(onDone: (List<ShippingUnit>) -> Unit) {
        // only the new shippingunits are posted to order
        val newShippingUnits = shippingUnits.filter {
            // Example: initial [A, B] and current [A, C, D] give [C, D], and B, removed in the
            // dialog, is not sent anywhere.
            !initialShippingUnits.contains(it)
        }

        // With nothing new, no request is made and the progress bar is never shown.
        if (newShippingUnits.isEmpty()) {
            onDone(ArrayList())
            return
        }

        val domain = sharedPref.getString(activity.getString(R.string.backend_domain), null)
        val url = Uri.parse("$domain/api/v1/transport/shippingunit/add_to_order/").toString()

        // Records each unit's outcome keyed by the unit; its size is compared to the number of new
        // units to tell when every request has reported.
        val postStatuses = HashMap<ShippingUnit, Boolean>()

        // The list is hidden behind the progress bar while the posts run; the save callback then
        // dismisses the dialog.
        shippingUnitsLinearLayout.visibility = View.GONE
        progressIndicator.visibility = View.VISIBLE

        for (shippingUnit in newShippingUnits) {
            val postData = JSONObject()
            postData.put("loadcarrier_code", shippingUnit.code)
            postData.put("order_number", orderAction.order_number)
            // All POSTs start together and may finish in any order; the third lambda runs after
            // the success or failure handler of each one. Example: with three new units where the
            // second fails, the last completion sees three entries and onDone gets the other two.
            Http.makeApiPOSTRequest(
                activity,
                url,
                postData,
                {
                    postStatuses[shippingUnit] = true
                },
                {
                    postStatuses[shippingUnit] = false
                    // The error message resource takes a format argument naming the unit.
                    Toast.makeText(
                        activity,
                        activity.getString(Http.getErrorMsg(it), "Shipping unit ${shippingUnit.code}"),
                        Toast.LENGTH_SHORT,
                    ).show()
                },
                {
                    // Test if this is the last one => finish request when all postStatuses are saved
                    if (postStatuses.count() == newShippingUnits.count()) {
                        // Units whose POST failed are left out of the result; each failure showed
                        // its own toast.
                        val successes = postStatuses.filter { it.value }

                        // Return all successes as a flat list
                        onDone(successes.keys.toList())
                    }
                },
            )
        }
    }

    private fun fetchShippingUnit(code: String) {
        // Mirrors the code into the input, so typed and scanned codes look the same.
        shippingUnitCodeInput.setText(code)

        // Look up the shipping unit by its load carrier code
        val domain = sharedPref.getString(activity.getString(R.string.backend_domain), null)
        // The code is URL-encoded so characters such as spaces or ampersands stay inside the query
        // parameter.
        val url = Uri.parse("$domain/api/v1/transport/shippingunit?load_carrier__code=${Uri.encode(code)}").toString()

        // If exactly one shipping unit is found, fetch its details
        Http.makeApiGETRequest(
            activity,
            url,
            {
                val results = it.optJSONArray("results")

                // Zero matches and several matches are both treated as no result, and the input is
                // cleared for the next scan.
                if (results.length() != 1) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.request_error_no_results),
                        Toast.LENGTH_SHORT,
                    ).show()
                    shippingUnitCodeInput.setText("")
                } else {
                    // The search result supplies only the unit's URL; the full record comes from a
                    // second GET to it.
                    val shippingUnitUrl = results.getJSONObject(0).optString("url")

                    Http.makeApiGETRequest(
                        activity,
                        shippingUnitUrl,
                        {
                            // fromJson gets the order action id, and the URL from the search
                            // result is set on the unit afterwards.
                            val shippingUnit = ShippingUnit.fromJson(it, orderAction.id, null)
                            shippingUnit.url = shippingUnitUrl

                            // Duplicates are matched by id rather than by equality, so any unit
                            // already in the list, initial or newly added, is refused with a
                            // toast.
                            if (shippingUnits.find { existing -> existing.id == shippingUnit.id } != null) {
                                // we already have this shippingunit in the deliverylist
                                Toast.makeText(
                                    activity,
                                    activity.getString(R.string.error_shippingunit_already_present),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } else {
                                shippingUnits.add(shippingUnit)
                                showLoadCarriers()
                            }
                            // The input is cleared whether the unit was added or refused; when
                            // either request fails, the code stays in the input.
                            shippingUnitCodeInput.setText("")
                        },
                        {
                            Toast.makeText(
                                activity,
                                activity.getString(Http.getErrorMsg(it), "Shipping unit $code"),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        {},
                    )
                }
            },
            {
                // A failed search request shows the error toast and leaves the list unchanged.
                Toast.makeText(
                    activity,
                    activity.getString(Http.getErrorMsg(it), "Shipping unit $code"),
                    Toast.LENGTH_SHORT,
                ).show()
            },
            {},
        )
    }

    /**
     * Rebuilds every row from scratch by asking a new ShippingUnitAdapter for each view, instead
     * of attaching the adapter to a list view.
     */
    internal fun showLoadCarriers() {
        // redraw that scrolling amazingness...
        shippingUnitsLinearLayout.removeAllViews()

        val shippingUnitTypeAdapter = ShippingUnitAdapter(
            activity,
            shippingUnits,
            initialShippingUnits,
        ) { shippingUnit ->
            shippingUnits.remove(shippingUnit)
            // Removing a unit redraws the whole list, which builds a fresh adapter over the
            // updated list.
            showLoadCarriers()
        }

        // extract the views one by one.
        for (i in 0 until shippingUnitTypeAdapter.count) {
            // No row is recycled, since null is passed as the convertView.
            val view = shippingUnitTypeAdapter.getView(i, null, null)
            shippingUnitsLinearLayout.addView(view)
        }
    }
}
