/*
 * Shows one trip action as a card, choosing a stop layout or a task layout from the action's type.
 * The action comes from the fragment arguments. Taps on the row or the forward button go to
 * onClick. Stop cards also have a selection checkbox: checking it asks onSelect whether the
 * selection is allowed, and unchecking it calls onDeselect. select() and deselect() can only run
 * after onCreateView, because they use views that are set there.
 */
package com.belratro.delivery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belratro.delivery.R
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.models.TripActionType
import com.google.android.material.card.MaterialCardView

/**
 * Every parameter has a default, so the framework can recreate the fragment; TripActivity replaces
 * such fragments with new ones when it resumes.
 */
class TripActionFragment(
    var isSelected: Boolean = false,
    val onClick: (f: TripActionFragment) -> Unit = {},
    val onSelect: (f: TripActionFragment) -> Boolean = { false },
    val onDeselect: (f: TripActionFragment) -> Unit = {},
) : Fragment() {

    // Set from the arguments in onCreateView, so reading it earlier throws.
    lateinit var tripAction: TripAction

    lateinit var ownView: View
    lateinit var card: MaterialCardView
    lateinit var forwardBtn: Button
    lateinit var selectionCheckbox: CheckBox

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The arguments must hold a TripAction under "tripAction", otherwise the !! throws.
        tripAction = arguments?.getParcelable<TripAction>("tripAction")!!
        val index = arguments?.getInt("index")

        // Any type whose string differs from Stop, including a null type, gets the task layout.
        if(tripAction.type?.string == TripActionType.Stop().string) {
            inflateStopAction(inflater, container, index)

        } else {
            inflateTaskAction(inflater, container, index)

        }
        // Both layouts must contain fragment_card, because it is looked up after either inflation.
        card = ownView.findViewById(R.id.fragment_card)

        return ownView
    }

    private fun inflateStopAction(inflater: LayoutInflater, container: ViewGroup?, index: Int?) {
        ownView = inflater.inflate(R.layout.fragment_trip_action, container, false)

        val circleText: TextView = ownView.findViewById(R.id.circle_txt)
        val indexText: TextView = ownView.findViewById(R.id.index_txt)
        val companyText: TextView = ownView.findViewById(R.id.company_txt)
        val addressText: TextView = ownView.findViewById(R.id.address_txt)

        indexText.text = tripAction.position.toString()

        // A stop action must carry an orderAction, otherwise the !! throws.
        circleText.text = tripAction.orderAction!!.type?.letter

        // Throws if no address has type "recipient"; if several do, the last one is shown.
        val recipient = tripAction.orderAction!!.addresses.last { a -> a.address_type == "recipient" }
        // address_txt is formatted with the zipcode and then the city, and appended after the
        // street address.
        addressText.text =
            (recipient.address + " " + getString(R.string.address_txt).format(
                recipient.zipcode,
                recipient.city
            ))

        val linearLayout = ownView.findViewById<LinearLayout>(R.id.linear_layout)

        companyText.text = recipient.name
        forwardBtn = ownView.findViewById(R.id.forward_btn)
        forwardBtn.setOnClickListener {onClick(this)}
        // completed is nullable and only true hides the button; INVISIBLE keeps the button's space
        // in the layout.
        if (tripAction.completed == true) {
            forwardBtn.visibility = View.INVISIBLE
        }

        selectionCheckbox = ownView.findViewById(R.id.selection_checkbox)
        // If onSelect refuses, setting isChecked to false changes the state and fires this
        // listener again with false, so onDeselect also runs. If onSelect allows, setting true
        // again changes nothing and fires nothing.
        selectionCheckbox.setOnCheckedChangeListener { _, b ->
            if(b) {
                val allowed = onSelect(this)
                selectionCheckbox.isChecked = allowed
            } else {
                onDeselect(this)
            }
        }

        linearLayout.setOnClickListener {onClick(this)}
        // Calls onSelect directly without touching the checkbox, and returns its result as whether
        // the long click was consumed.
        linearLayout.setOnLongClickListener { onSelect(this) }
    }

    fun select() {
        if(tripAction.type?.string == TripActionType.Stop().string) {
            // This change fires the checked listener, so onSelect is called here as well, and a
            // refused selection leaves the box unchecked.
            selectionCheckbox.isChecked = true
            isSelected = selectionCheckbox.isChecked
        }
    }

    fun deselect() {
        // The type check matters because selectionCheckbox is only initialized for stop actions.
        if(tripAction.type?.string === TripActionType.Stop().string) {
            // Unchecking fires the checked listener, which calls onDeselect.
            selectionCheckbox.isChecked = false
            isSelected = false
        }
    }

    private fun inflateTaskAction(inflater: LayoutInflater, container: ViewGroup?, index: Int?) {
        // The task layout gets no checkbox and no long-click handler, so task actions cannot be
        // selected.
        ownView = inflater.inflate(R.layout.fragment_task, container, false)

        val indexText: TextView = ownView.findViewById(R.id.index_txt)
        val descriptionTxt: TextView = ownView.findViewById(R.id.description_txt)
        val codeText: TextView = ownView.findViewById(R.id.code_txt)

        codeText.text = tripAction.task?.code

        indexText.text = tripAction.position.toString()
        // A task action must carry a task here, even though the line above tolerates a null one.
        descriptionTxt.text = tripAction.task!!.description
        if (tripAction.task?.description.isNullOrEmpty()) {
            descriptionTxt.visibility = View.GONE
        }

        forwardBtn = ownView.findViewById(R.id.forward_btn)
        forwardBtn.setOnClickListener{ onClick(this) }
        if(tripAction.completed == true) {
            forwardBtn.visibility = View.INVISIBLE
        }

        val linearLayout = ownView.findViewById<LinearLayout>(R.id.linear_layout)
        linearLayout.setOnClickListener{ onClick(this) }
    }

}
