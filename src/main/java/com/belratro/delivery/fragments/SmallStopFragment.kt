/*
 * Shows one order action from the "item" argument as a compact stop: the type's letter in a
 * circle, the type's word and the order reference.
 */
package com.belratro.delivery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.belratro.delivery.R
import com.belratro.delivery.models.OrderAction

class SmallStopFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The non-null assertion throws if the fragment was created without an "item" OrderAction.
        val item = arguments?.getParcelable<OrderAction>("item")!!

        val view = inflater.inflate(R.layout.fragment_small_stop, container, false)
        val circleTxt = view.findViewById<TextView>(R.id.circle_txt)
        val typeTxt = view.findViewById<TextView>(R.id.type_txt)
        val orderRefTxt = view.findViewById<TextView>(R.id.order_ref_txt)

        // A null type leaves both the circle and the type text empty, since TextView shows nothing
        // for null text.
        circleTxt.text = item.type?.letter
        typeTxt.text = item.type?.word
        orderRefTxt.text = item.order_reference

        return view
    }
}
