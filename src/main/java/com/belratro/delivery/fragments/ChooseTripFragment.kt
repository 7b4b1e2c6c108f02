/*
 * Shows one trip as a clickable card whose text is built from the trip number in the "item"
 * CompactTrip argument. Tapping the layout forwards that number to the hosting activity, which has
 * to implement FragmentOnClickHandler.
 */
package com.belratro.delivery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.belratro.core.StringUtils
import com.belratro.delivery.R
import com.belratro.delivery.models.CompactTrip

class ChooseTripFragment : Fragment() {

    interface FragmentOnClickHandler {
        fun fragmentOnClick(tripNumber: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The non-null assertion throws if the fragment was created without an "item" argument.
        val item = arguments?.getParcelable<CompactTrip>("item")!!

        val view = inflater.inflate(R.layout.fragment_trip, container, false)
        view.findViewById<TextView>(R.id.txt_fragment).text =
            StringUtils.formatHTML(getString(R.string.trip_fragment_info, item.number).trimMargin())

        view.findViewById<LinearLayout>(R.id.linear_layout).setOnClickListener {
            // The cast throws ClassCastException when the hosting activity does not implement the
            // handler.
            val callback = requireActivity() as FragmentOnClickHandler
            callback.fragmentOnClick(item.number)
        }

        return view
    }
}
