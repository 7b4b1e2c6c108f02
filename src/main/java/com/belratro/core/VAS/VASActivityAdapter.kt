/*
 * Builds one vas_item row per VAS activity and binds it both ways. Each row starts from the
 * activity's stored string value. Every edit writes a new string straight back into that same
 * activity object, so the caller reads the results from the list it passed in. Boolean activities
 * get a checkbox, and every other type gets an edit text whose keyboard depends on the value type.
 */
package com.belratro.core.VAS

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.belratro.core.R

/**
 * One vas_item row per activity: its code, its description and an input for its value that fits
 * its value type. Every edit is written back to the activity's value.
 */
class VASActivityAdapter(context: Context, activities: List<VASActivity>) :
    ArrayAdapter<VASActivity>(context, R.layout.vas_item, activities) {

    /**
     * convertView is ignored and a new row is inflated on every call, so each row's listeners
     * belong only to the activity at this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val activity = getItem(position)!!
        val view = LayoutInflater.from(context).inflate(R.layout.vas_item, parent, false)
        view.findViewById<TextView>(R.id.code_txt).text = activity.typeCode
        view.findViewById<TextView>(R.id.description_txt).text = activity.typeDescription

        val textWrapper = view.findViewById<View>(R.id.text_value_input_wrapper)
        val textInput = view.findViewById<EditText>(R.id.text_value_input)
        val booleanInput = view.findViewById<CheckBox>(R.id.boolean_value_input)
        if (activity.typeType == VASValueType.BOOLEAN) {
            textWrapper.visibility = View.GONE
            // The value is kept as a string: "true" in any letter case checks the box, and
            // anything else leaves it unchecked.
            booleanInput.isChecked = activity.value.toBoolean()
            booleanInput.setOnCheckedChangeListener { _, checked -> activity.value = checked.toString() }
        } else {
            booleanInput.visibility = View.GONE
            // Numerical values get a number keyboard that also accepts a decimal point; every
            // other non-boolean type gets plain text.
            textInput.inputType = if (activity.typeType == VASValueType.NUMERICAL)
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else InputType.TYPE_CLASS_TEXT
            textInput.setText(activity.value)
            textInput.doAfterTextChanged { activity.value = it.toString() }
        }
        return view
    }
}
