/*
 * Robolectric tests for the VAS dialog and the confirm dialog, run against a bare activity. The
 * vas helper builds the JSON of one VAS activity with random ids, so each test sets only the
 * trigger, value type, value and order line. Rows are taken from the dialog's list adapter and
 * edited there. The tests then check that the edits landed in the activity objects they passed in.
 */
package com.belratro.core

import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.belratro.core.VAS.VASActivity
import com.belratro.core.VAS.VASDialog
import com.belratro.core.VAS.VASTrigger
import com.belratro.core.VAS.VASValueType
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ConfirmDialog

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The code is "VAS-" plus the type and the description is "Check " plus the type, so rows can
     * be matched by text; order_action is always JSON null, and order_line is null unless given.
     */
    private fun vas(type: String, value: String, trigger: String = "before", line: String? = null) = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("type__id", UUID.randomUUID().toString())
        .put("type__trigger", trigger).put("type__code", "VAS-$type").put("type__description", "Check $type")
        .put("type__type", type).put("value", value).put("order_action", JSONObject.NULL).put("order_line", line ?: JSONObject.NULL)

    @Test
    fun vasActivitiesAreReadFromJsonAndOnesWithoutAKnownTriggerAreDropped() {
        val line = UUID.randomUUID().toString()
        // The trigger is given in capitals and the type as "float", yet they read back as AFTER
        // and NUMERICAL, and the order line string comes back as a UUID.
        val read = VASActivity.fromJson(vas("float", "2.5", "AFTER", line))!!
        assertEquals(VASTrigger.AFTER, read.typeTrigger)
        assertEquals(VASValueType.NUMERICAL, read.typeType)
        assertEquals(UUID.fromString(line), read.orderLineID)
        assertNull(read.orderActionID)
        // An unknown value type such as "colour" falls back to TEXT, while an unknown trigger such
        // as "during" makes fromJson return null.
        assertEquals(VASValueType.TEXT, VASActivity.fromJson(vas("colour", "red"))!!.typeType)
        assertNull(VASActivity.fromJson(vas("string", "x", "during")))
    }

    @Test
    fun theVasDialogListsActivitiesKeepsEditsAndCloses() {
        val activities = listOf(VASActivity.fromJson(vas("boolean", "false"))!!, VASActivity.fromJson(vas("string", "old"))!!)
        var closed = false
        val dialog = VASDialog(activity, activities) { closed = true }
        dialog.show()
        // Both activities use the default trigger "before", so the header names the before-order
        // list.
        assertEquals("VAS - Before order", dialog.findViewById<TextView>(R.id.vas_header).text.toString())
        val list = dialog.findViewById<ListView>(R.id.vas_listview)
        val booleanRow = list.adapter.getView(0, null, list)
        assertEquals(View.GONE, booleanRow.findViewById<View>(R.id.text_value_input_wrapper).visibility)
        // Clicking toggles the unchecked box, and its checked listener writes "true" into the
        // first activity.
        booleanRow.findViewById<CheckBox>(R.id.boolean_value_input).performClick()
        assertEquals("true", activities[0].value)
        val textRow = list.adapter.getView(1, null, list)
        assertEquals("Check string", textRow.findViewById<TextView>(R.id.description_txt).text.toString())
        // setText alone fires the after-text-changed listener, so no key events are needed.
        textRow.findViewById<EditText>(R.id.text_value_input).setText("new")
        assertEquals("new", activities[1].value)

        dialog.findViewById<View>(R.id.close_btn).performClick()
        assertTrue(closed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theConfirmDialogPrefersTheStyledDescriptionAndCloseOnlyDismisses() {
        var confirmed = 0
        // A plain and a styled description are both given, and the styled one is shown; the
        // confirm action only counts its calls.
        val dialog = ConfirmDialog(activity, "Stop?", "plain", "Yes", { confirmed++ }, SpannableStringBuilder("styled"))
        dialog.show()
        assertEquals("styled", dialog.findViewById<TextView>(R.id.description_txt).text.toString())
        assertEquals("Yes", dialog.findViewById<TextView>(R.id.stop_btn).text.toString())
        // Close dismisses the dialog without running the confirm action, so confirmed stays 0.
        dialog.findViewById<View>(R.id.close_btn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(0, confirmed)
        assertTrue(shadowOf(dialog).hasBeenDismissed())
    }
}
