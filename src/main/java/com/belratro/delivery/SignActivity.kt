/*
 * Collects a signer's name, a transport status code and a drawn signature for the order actions
 * passed in the launching intent. onCreate reads those actions, shows their total weight and
 * carrier counts, and loads transport status codes from the local database into a dropdown. The
 * done button starts disabled and is enabled only after the signature pad is touched. On done,
 * checkDone validates the input and, for each action, posts the chosen status code for every
 * scanned shipping unit and for the action itself. It then uploads the signature, and each
 * upload's callback sets RESULT_OK and finishes.
 */
package com.belratro.delivery

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.StringUtils
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil
import com.google.android.material.textfield.TextInputLayout

class SignActivity : AppCompatActivity() {

    private lateinit var dbHelper: DbHelper
    private lateinit var sharedPref: SharedPreferences
    private lateinit var orderActions: ArrayList<OrderAction>
    private lateinit var backBtn: Button
    private lateinit var doneBtn: Button
    private lateinit var clearBtn: Button
    private lateinit var nameInput: CustomTextInput
    private lateinit var descriptionInput: CustomTextInput
    private lateinit var signatureLayout: LinearLayout
    private lateinit var signatureView: SignatureView
    private lateinit var loadCarrierInfoTxt: TextView
    private lateinit var statusCodeDropdown: TextInputLayout
    private lateinit var kgTxt: TextView
    private lateinit var statusCodes: ArrayList<StatusCode>
    /**
     * Stays null until an item is picked in the dropdown, and checkDone refuses to continue while
     * it is null.
     */
    private var statusCode: StatusCode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)

        sharedPref = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
        // The not-null assertions throw if the activity is started without extras or without the
        // "orderActions" list.
        val extras = intent.extras!!
        orderActions = extras.getParcelableArrayList("orderActions")!!

        backBtn = findViewById(R.id.back_btn)
        clearBtn = findViewById(R.id.clear_btn)
        doneBtn = findViewById(R.id.done_btn)
        statusCodeDropdown = findViewById(R.id.status_code_dropdown)
        kgTxt = findViewById(R.id.kg_value_txt)
        nameInput = findViewById(R.id.signer_name_input)
        descriptionInput = findViewById(R.id.textinput_description_input)
        dbHelper = DbHelper(this)

        backBtn.setOnClickListener {
            finish()
        }

        clearBtn.setOnClickListener {
            signatureView.clear()
        }
        doneBtn.setOnClickListener { checkDone() }


        // Adds up totalWeightKilograms over all actions and appends a KG suffix.
        kgTxt.text = String.format("%s KG", orderActions.map { a -> a.totalWeightKilograms() }.sum().toString())

        signatureLayout = findViewById(R.id.signatureLayout)
        // The done button is only enabled while a signature is drawn
        signatureView = SignatureView(
                applicationContext, signatureLayout, null,
                onTouchExtra = { doneBtn.isEnabled = true },
                onClearExtra = { doneBtn.isEnabled = false }
        );
        loadCarrierInfoTxt = findViewById(R.id.load_carrier_types_txt)

        this.window.statusBarColor = resources.getColor(R.color.background_plt)
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The pad is built first so its callbacks can toggle doneBtn, and is attached to the
        // layout only afterwards.
        signatureLayout.addView(signatureView);

        // This must be filled before populateStatusCodesDropdown builds its adapter from it.
        statusCodes =  StatusCodesUtil.getStatusCodesFromLocalDB(dbHelper, StatusCodeResource.TRANSPORT)
        fillLoadCarriersInfo()
        populateStatusCodesDropdown()
    }

    private fun checkDone(){
        // The signature is encoded on every tap, even when the validation below then rejects the
        // input.
        val bitmap: Bitmap = signatureView.bitmap
        val signatureBase64: String = StringUtils.bitMapToBase64String(bitmap)

        if (nameInput.text.isNullOrEmpty()){
            Toast.makeText(this, getString(R.string.no_name), Toast.LENGTH_SHORT).show()
            return
        }
        if(statusCode == null){
            Toast.makeText(this, getString(R.string.no_status_code), Toast.LENGTH_SHORT).show()
            return
        }

        for (action in orderActions){
            val scannedShippingUnits = action.getAllScannedShippingUnits()

            for (unit in scannedShippingUnits){
                // Each scanned unit gets its own status post, described as "scanned" followed by
                // the unit code.
                StatusCodesUtil.sendSelectedStatusCode(
                    this,
                    statusCode!!.id.toString(),
                    "scanned ${unit.code}",
                    unit.url.toString()
                )
            }

            // The action-level post uses "name - description" as its text, so an empty description
            // leaves a trailing " - ".
            StatusCodesUtil.sendSelectedStatusCode(
                this,
                statusCode!!.id.toString(),
                "${nameInput.text} - ${descriptionInput.text}",
                action.url.toString()
            )
            // The host is read from preferences on each loop pass, not once for the whole batch.
            val host = sharedPref.getString(
                getString(R.string.preference_host),
                null
            )
            // For example, action id 7 gives <host>/api/v1/orders/orderaction/7/add_file/.
            val url = Uri.parse("${host}/api/v1/orders/orderaction/${action.id}/add_file/").toString()
            // The same base64 signature is uploaded once per action, tagged "SIGNATURE".
            Http.uploadImage(this, signatureBase64, url, "SIGNATURE") {
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun populateStatusCodesDropdown(){
        // ArrayAdapter shows each StatusCode through its toString.
        val adapter = ArrayAdapter(
            this,
            R.layout.list_item,
            statusCodes
        )
        
        (statusCodeDropdown.editText as? AutoCompleteTextView)?.setAdapter(adapter)
        (statusCodeDropdown.editText as? AutoCompleteTextView)?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                statusCode = adapter.getItem(i)
            }
        // Selection is stored only through the click listener, so text typed without picking an
        // item leaves statusCode unchanged.
        statusCodeDropdown.isEnabled = true
    }
    private fun fillLoadCarriersInfo() {
        // Maps each carrier type to its quantity, shown as "type: qty" pairs joined by commas. An
        // empty map leaves the text blank.
        val loadCarrierTypes: Map<String, Int> = Converters.getTypeQuantitiesFromOrderActions(orderActions)
        loadCarrierInfoTxt.text =
            loadCarrierTypes.entries.joinToString(", ") { (type, qty) -> "%s: %s".format(type, qty) }
    }
}
