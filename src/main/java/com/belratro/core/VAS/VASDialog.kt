/*
 * Shows a non-cancelable dialog that lists VAS activities through VASActivityAdapter. Its header
 * is built from the first activity's trigger and from whether that activity belongs to an order
 * line or an order. The close button is the only way out: it runs onSuccess and then dismisses.
 */
package com.belratro.core.VAS

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ListView
import android.widget.TextView
import com.belratro.core.R

class VASDialog(context: Context, activities: List<VASActivity>, onSuccess: () -> Unit): Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.vas_dialog)

        // first() throws on an empty list, so callers must pass at least one activity, and the
        // header reflects only that first activity.
        val lineOrOrder = if (activities.first().orderLineID != null) R.string.line else R.string.order
        val trigger = activities.first().typeTrigger
        findViewById<TextView>(R.id.vas_header).text = "${context.getString(R.string.vas)} - ${trigger.toStringLocalized(context)} ${context.getString(lineOrOrder)}"

        val lvItems = findViewById<ListView>(R.id.vas_listview)
        val arrayAdapter = VASActivityAdapter(context, activities)

        lvItems.adapter = arrayAdapter
        val close = findViewById<TextView>(R.id.close_btn)
        close.setOnClickListener{
            onSuccess()
            dismiss()
        }
    }
}
