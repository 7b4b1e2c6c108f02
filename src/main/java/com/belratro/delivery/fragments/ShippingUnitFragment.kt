/*
 * Summarises a group of shipping units, passed as the "shippingUnits" argument, in one card. The
 * card shows a status icon and border colour derived from the scanned flags, a scanned-of-total
 * count, and the first unit's code and stock product. Everything is computed once in onCreateView,
 * and the lateinit fields are assigned and used only there.
 */
package com.belratro.delivery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import com.belratro.core.StringUtils
import com.belratro.delivery.R
import com.belratro.delivery.models.ShippingUnit
import com.google.android.material.card.MaterialCardView

class ShippingUnitFragment : Fragment() {

    private lateinit var codeTxt: TextView
    private lateinit var amountTxt: TextView
    private lateinit var stockProductTxt: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val shippingUnits: ArrayList<ShippingUnit> =
            arguments?.getParcelableArrayList<ShippingUnit>("shippingUnits")!!

        val view = inflater.inflate(R.layout.fragment_shipping_unit, container, false)

        // icon
        val statusIcon = view.findViewById<ImageView>(R.id.status_icon)
        val card = view.findViewById<MaterialCardView>(R.id.fragment_card)
        // Only a flag equal to true counts as scanned, so a null flag never counts; all() is also
        // true for an empty list.
        if (shippingUnits.all { it.scanned == true }) {
            statusIcon.visibility = View.VISIBLE
            statusIcon.background =
                AppCompatResources.getDrawable(requireActivity(), com.belratro.core.R.drawable.check)
            card.strokeColor = requireContext().getColor(com.belratro.core.R.color.green)
        } else if (shippingUnits.any { it.scanned == false }) {
            statusIcon.visibility = View.VISIBLE
            statusIcon.background =
                AppCompatResources.getDrawable(requireActivity(), com.belratro.core.R.drawable.warning)
            card.strokeColor = requireContext().getColor(com.belratro.core.R.color.red)
        } else {
            // The card stroke colour keeps its layout default in this case.
            statusIcon.visibility = View.GONE
        }

        // amount
        amountTxt = view.findViewById(R.id.amount_txt)
        amountTxt.text =
            String.format(
                getString(R.string.amount_txt),
                StringUtils.formatNumber(requireContext(), shippingUnits.filter { it.scanned == true }.size),
                StringUtils.formatNumber(requireContext(), shippingUnits.size),
            )

        // code
        codeTxt = view.findViewById(R.id.order_line_code_txt)
        // Index 0 throws on an empty list, and only the first unit's code and stock product are
        // shown.
        codeTxt.text = shippingUnits[0].code.toString()

        // stockProduct
        stockProductTxt = view.findViewById(R.id.stockproduct_txt)
        val stockProduct = shippingUnits[0].stockProduct
        if (stockProduct != null) {
            stockProductTxt.text = String.format(
                getString(R.string.stockproduct_txt),
                stockProduct.quantity, stockProduct.name
            )
            stockProductTxt.visibility = View.VISIBLE
        } else {
            stockProductTxt.text = ""
            stockProductTxt.visibility = View.GONE
        }

        return view
    }
}
