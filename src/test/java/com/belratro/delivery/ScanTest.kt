/*
 * Drives the scan screen and the link-shipping-unit dialog through Robolectric against the
 * server's data. For each test it checks three things: what the screen shows, what is stored in
 * the local database, and what is posted to the server. Each scan test reaches the scan screen as
 * a user does: the stop detail's start button launches it for a result, and the captured intent
 * builds the activity. Codes enter in three ways: through the text field's done action, through a
 * broadcast, or through the camera screen. The main looper is then idled so their handling runs
 * before the asserts. Server-side effects are polled with waitFor rather than asserted at once.
 */
package com.belratro.delivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.belratro.core.CustomTextInput
import com.belratro.delivery.dialogs.LinkShippingUnitDialog
import com.belratro.delivery.fragments.ShippingUnitFragment
import com.belratro.delivery.models.ShippingUnit
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest : AppTestBase() {

    /** The scan screen as the stop detail's start opens it. */
    private fun scanScreen(position: Int = 1): ScanActivity {
        // Position 1, the default, is the stop with three units: PAL-1, PAL-2 and BOX-1. Position
        // 2 carries only PAL-3, so one scan there is enough to finish.
        val detail = detailScreen(position)
        detail.findViewById<View>(R.id.startNext_btn).performClick()
        // The start button launches the scan screen for a result, so the intent comes from the
        // started-for-result queue. Building from that intent gives the scan screen the same
        // extras it gets in the app.
        val intent = shadowOf(detail).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ScanActivity::class.java, intent).setup().also { controllers.add(it) }.get()
    }

    private fun type(screen: ScanActivity, code: String) {
        // Text goes into the CustomTextInput, but the done action is fired on its inner EditText.
        // Idling the main looper afterwards runs any work the scan posted before the caller
        // asserts.
        screen.scanInput.setText(code)
        screen.scanInput.findViewById<EditText>(com.belratro.core.R.id.text_input_edit_text).onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Reads the drawable resource that the inner field's background was created from. This is how
     * the tests tell the error border from the green one.
     */
    private fun border(input: CustomTextInput): Int =
        shadowOf(input.findViewById<EditText>(com.belratro.core.R.id.text_input_edit_text).background).createdFromResId

    /**
     * Gives one list of texts per unit row, in fragment order. The tests treat index 0 as the code
     * and index 2 as the scanned/total count, such as "0 / 1".
     */
    private fun rows(screen: ScanActivity) = screen.supportFragmentManager.fragments.filterIsInstance<ShippingUnitFragment>()
        .map { texts(it.requireView()) }

    /**
     * Reads the units back from the local database rather than from the screen, so these asserts
     * prove what was saved. The !! fails the test if no trip or no order action is stored for that
     * position.
     */
    private fun storedUnits(position: Int): List<ShippingUnit> =
        Converters.fetchFirstTripFromDataBase(DbHelper(context))!!.actions.first { it.position == position }.orderAction!!.getAllShippingUnits()

    @Test
    fun scanningMatchesCodesMarksAndPostsThemAndFinishesWhenAllAreScanned() {
        val screen = scanScreen()
        // Every code starts unscanned with one unit each, so all three rows read 0 / 1.
        assertEquals(mapOf("PAL-1" to "0 / 1", "PAL-2" to "0 / 1", "BOX-1" to "0 / 1"), rows(screen).associate { it[0] to it[2] })

        // An unknown code sets the error border. A known one then turns the border green and
        // raises its row to 1 / 1.
        type(screen, "NOPE")
        assertEquals(com.belratro.core.R.drawable.text_input_background_error, border(screen.scanInput))
        type(screen, "PAL-1")
        assertEquals(com.belratro.core.R.drawable.text_input_background_green, border(screen.scanInput))
        assertEquals("1 / 1", rows(screen).first { it[0] == "PAL-1" }[2])
        // Only the scanned row's status icon is visible, and it shows the check drawable.
        val icons = screen.supportFragmentManager.fragments.filterIsInstance<ShippingUnitFragment>()
            .map { it.requireView().findViewById<View>(R.id.status_icon) }
        assertEquals(listOf(com.belratro.core.R.drawable.check), icons.filter { it.visibility == View.VISIBLE }.map { shadowOf(it.background).createdFromResId })
        assertEquals(true, storedUnits(1).first { it.code == "PAL-1" }.scanned)
        // The unit is read from the server's JSON and re-read on each waitFor poll, so the wait
        // ends once the app's status post has set current_status to SCANNED. Unit 0 of stop 1 is
        // the PAL-1 unit.
        val unit = actions()[0].asJsonObject.getAsJsonObject("order_action").getAsJsonArray("shipping_units")[0].asJsonObject
        waitFor("status posted") { unit.get("current_status").asString == "SCANNED" }

        // PAL-2 goes in through typeAndEnter instead of type. With BOX-1 still open, the screen
        // must stay up.
        typeAndEnter(screen, screen.scanInput, "PAL-2")
        assertFalse(screen.isFinishing)
        // Scanning the last open code shows the scanned-everything toast and finishes the screen
        // with RESULT_OK.
        type(screen, "BOX-1")
        assertEquals(context.getString(R.string.scanned_everything), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Each code was processed once: one status each.
        fun scans() = server.postedTo("/add_status/").mapNotNull { it.get("description")?.asString }.filter { it.startsWith("scanned") }
        // The wait accepts three or more posts; comparing the sorted list then pins the result to
        // exactly these three. Sorting removes any dependence on the order in which the posts
        // arrive.
        waitFor("statuses posted") { scans().size >= 3 }
        assertEquals(listOf("scanned BOX-1", "scanned PAL-1", "scanned PAL-2"), scans().sorted())
    }

    @Test
    fun oneCodeMatchesEveryUnitThatCarriesIt() {
        // Giving the second unit PAL-1's code before the screen opens makes two units share one
        // code. They show as a single PAL-1 row counting 0 / 2.
        val units = actions()[0].asJsonObject.getAsJsonObject("order_action").getAsJsonArray("shipping_units")
        units[1].asJsonObject.addProperty("load_carrier__code", "PAL-1")
        val screen = scanScreen()
        assertEquals(listOf("0 / 2"), rows(screen).filter { it[0] == "PAL-1" }.map { it[2] })
        // One scan of the shared code marks both units: the row reaches 2 / 2 and both are stored
        // as scanned.
        type(screen, "PAL-1")
        assertEquals(listOf("2 / 2"), rows(screen).filter { it[0] == "PAL-1" }.map { it[2] })
        assertTrue(storedUnits(1).filter { it.code == "PAL-1" }.all { it.scanned == true })
    }

    @Test
    fun nextWithUnitsLeftAsksAndSavesUntouchedUnitsAsNotScanned() {
        // Only PAL-1 is scanned, so pressing next with PAL-2 and BOX-1 still open brings up the
        // not-all-scanned dialog instead of finishing.
        val screen = scanScreen()
        type(screen, "PAL-1")
        screen.findViewById<View>(R.id.next_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.not_all_loadcarriers_scanned),
            dialog.findViewById<TextView>(com.belratro.core.R.id.header_txt).text.toString())
        assertFalse(screen.isFinishing)
        // Confirming with the dialog's stop button finishes with RESULT_OK. The untouched units
        // are stored with scanned set to false, not left null.
        dialog.findViewById<View>(com.belratro.core.R.id.stop_btn).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(mapOf("PAL-1" to true, "PAL-2" to false, "BOX-1" to false), storedUnits(1).associate { it.code to it.scanned })
    }

    @Test
    fun aCodeFromTheZebraScannerIsProcessed() {
        // The manufacturer is set before the screen opens. The code is then sent as a
        // com.belratro.SCAN broadcast with the DataWedge data_string extra. Stop 2's single unit
        // makes this one code enough to finish.
        ShadowBuild.setManufacturer("Zebra Technologies")
        val screen = scanScreen(2)
        context.sendBroadcast(Intent("com.belratro.SCAN").putExtra("com.symbol.datawedge.data_string", "PAL-3"))
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // screen's state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(true, storedUnits(2).single().scanned)
    }

    @Test
    fun theCameraScannerDecodesABarcodeInAFrameAndHandsItToTheScan() {
        val screen = scanScreen(2)
        // The camera button starts an activity. cameraReads is given that intent and the code
        // PAL-3. After idling, the code must appear in the scan field and be handled like a typed
        // one: stored, posted and finishing the screen.
        screen.findViewById<View>(R.id.scan_camera_btn).performClick()
        cameraReads(shadowOf(screen).nextStartedActivity, "PAL-3")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("PAL-3", screen.scanInput.text)
        assertTrue(screen.isFinishing)
        assertEquals(true, storedUnits(2).single().scanned)
        waitFor("status posted") { server.postedTo("/add_status/").any { it.get("description").asString == "scanned PAL-3" } }
    }

    private fun linkDialog(detail: OrderActionDetailActivity): LinkShippingUnitDialog {
        // The cast fails the test if the latest dialog is some other kind of dialog.
        detail.findViewById<View>(R.id.link_shippingunit_btn).performClick()
        return ShadowDialog.getLatestDialog() as LinkShippingUnitDialog
    }

    private fun lookUp(dialog: LinkShippingUnitDialog, code: String, until: () -> Boolean) {
        // Fires done on the inner EditText the same way type does. Lookups are answered
        // asynchronously, though, so this waits on the caller's condition instead of just idling
        // the looper.
        dialog.shippingUnitCodeInput.setText(code)
        dialog.shippingUnitCodeInput.findViewById<EditText>(com.belratro.core.R.id.text_input_edit_text)
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("$code looked up", condition = until)
    }

    /**
     * Returns the children of the dialog's unit list in display order: the stop's stored units
     * first, then each looked-up unit.
     */
    private fun listed(dialog: LinkShippingUnitDialog) = dialog.findViewById<ViewGroup>(R.id.shipping_unit_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun linkingLooksUpOneUnitRefusesDuplicatesAndSavesOnlyNewOnes() {
        val detail = detailScreen(2)
        val dialog = linkDialog(detail)
        // Stop 2 starts with its one stored unit, PAL-3, whose remove button is disabled.
        assertEquals(1, listed(dialog).size)
        assertFalse(listed(dialog)[0].findViewById<View>(R.id.delete_btn).isEnabled)

        // Each lookup reports its outcome as a toast. An unknown code gives no results. A wrong
        // saved token gives an auth error that names the unit being looked up.
        lookUp(dialog, "NOPE") { ShadowToast.showedToast(context.getString(R.string.request_error_no_results)) }
        val prefs = context.getSharedPreferences(context.getString(R.string.credentials_file), Context.MODE_PRIVATE)
        prefs.edit().putString(context.getString(R.string.saved_token_key), "wrong").commit()
        lookUp(dialog, "NEW-1") { ShadowToast.showedToast(context.getString(R.string.request_error_auth, "Shipping unit NEW-1")) }
        // The real token from the server data is restored. The toasts are reset because otherwise
        // the earlier NOPE toast would satisfy the TWIN wait at once.
        prefs.edit().putString(context.getString(R.string.saved_token_key), server.data.get("token").asString).commit()
        ShadowToast.reset()
        lookUp(dialog, "TWIN") { ShadowToast.showedToast(context.getString(R.string.request_error_no_results)) }
        // A code already in the list is refused with the already-present toast instead of being
        // added twice.
        lookUp(dialog, "PAL-3") { ShadowToast.showedToast(context.getString(R.string.error_shippingunit_already_present)) }
        // A found unit is appended. Its remove button is drawn in a different colour from the
        // stored unit's button.
        lookUp(dialog, "NEW-1") { listed(dialog).size == 2 }
        val (ownRemove, newRemove) = listed(dialog).map { it.findViewById<TextView>(R.id.delete_btn) }
        assertNotEquals(newRemove.currentTextColor, ownRemove.currentTextColor)
        lookUp(dialog, "BOX-2") { listed(dialog).size == 3 }
        assertTrue("NEW-1" in dialog.shippingUnits.map { it.code })
        // Removing the third row, BOX-2, drops it from shippingUnits and leaves PAL-3 and NEW-1 in
        // order.
        listed(dialog)[2].findViewById<View>(R.id.delete_btn).performClick()
        assertEquals(listOf("PAL-3", "NEW-1"), dialog.shippingUnits.map { it.code })

        // Saving posts only the new units: NEW-1 once, with order number 5002. The dialog closes
        // only after that, and then the stored units and the detail's weight reflect the link.
        dialog.findViewById<View>(R.id.save_btn).performClick()
        waitFor("saved") { !dialog.isShowing }
        assertEquals(listOf("NEW-1"), server.postedTo("/add_to_order/").map { it.get("loadcarrier_code").asString })
        assertEquals(5002, server.postedTo("/add_to_order/").single().get("order_number").asInt)
        assertEquals(listOf("PAL-3", "NEW-1"), storedUnits(2).map { it.code })
        assertEquals("380.00 kg", detail.findViewById<TextView>(R.id.kg_value_txt).text.toString())
    }

    @Test
    fun aUnitThatFailsToLinkIsReported() {
        // NEW-1 is looked up with a valid token, and only then is the token broken. This way only
        // the add_to_order post fails. Its error toast names the unit, and stop 2 keeps only PAL-3
        // in storage.
        val dialog = linkDialog(detailScreen(2))
        lookUp(dialog, "NEW-1") { listed(dialog).size == 2 }
        context.getSharedPreferences(context.getString(R.string.credentials_file), Context.MODE_PRIVATE).edit()
            .putString(context.getString(R.string.saved_token_key), "wrong").commit()
        dialog.findViewById<View>(R.id.save_btn).performClick()
        waitFor("failure shown") { ShadowToast.showedToast(context.getString(R.string.request_error_auth, "Shipping unit NEW-1")) }
        assertEquals(listOf("PAL-3"), storedUnits(2).map { it.code })
    }

    @Test
    fun savingWithoutNewUnitsPostsNothing() {
        // With only the stored unit listed, save closes the dialog at once, without any waitFor,
        // and nothing is posted to /add_to_order/.
        val dialog = linkDialog(detailScreen(2))
        dialog.findViewById<View>(R.id.save_btn).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(server.postedTo("/add_to_order/").isEmpty())
    }
}
