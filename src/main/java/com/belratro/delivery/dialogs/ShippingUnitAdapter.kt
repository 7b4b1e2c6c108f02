/*
 * Binds a list of shipping units to rows for an AdapterView, each row showing a formatted
 * description and a delete button. Delete clicks pass the row's unit to shippingUnitOnDelete, and
 * units also found in initialShippingUnits get a disabled button.
 */
package com.belratro.delivery.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.belratro.core.StringUtils
import com.belratro.delivery.R
import com.belratro.delivery.models.ShippingUnit

class ShippingUnitAdapter(
    private val context: Context,
    private val shippingUnits: List<ShippingUnit>,
    private val initialShippingUnits: List<ShippingUnit>,
    private val shippingUnitOnDelete: (ShippingUnit) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = shippingUnits.size

    override fun getItem(position: Int): ShippingUnit = shippingUnits[position]

    /**
     * The id is just the position, so it changes when the list order changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val shippingUnit = getItem(position)

        // A new row is inflated on every call; convertView is not reused.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_link_shipping_unit,parent, false)
        // The string resource receives, in order, type code, length, width, height, length unit
        // text and code; trimMargin runs before HTML formatting.
        view.findViewById<TextView>(R.id.type_txt).text = StringUtils.formatHTML(context.getString(R.string.loadcarriertype_info,
            shippingUnit.type_code,
            shippingUnit.length,
            shippingUnit.width,
            shippingUnit.height,
            shippingUnit.getLengthUnitText(),
            shippingUnit.code
        ).trimMargin())

        val btnDelete = view.findViewById<TextView>(R.id.delete_btn)
        // The adapter only reports the click; removing the unit is left to the callback.
        btnDelete.setOnClickListener { shippingUnitOnDelete(shippingUnit) }
        // Units that were already present initially cannot be removed
        if (initialShippingUnits.contains(shippingUnit)) btnDelete.isEnabled = false

        return view
    }
}
