/*
 * Robolectric tests of the stop detail, scan and signature screens, run against the fake server
 * and database that the AppTestBase helpers provide. Each test opens the detail through
 * detailScreen with one or more stop positions and clicks its start button. It then takes the scan
 * or sign intent the detail started for a result and hands a result back with receiveResult.
 * Checks are made on the trip rows read back through Converters and on the JSON bodies the server
 * recorded. The signature tests need a stroke on the pad before the done button is enabled.
 */
package com.belratro.delivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.belratro.core.CustomTextInput
import com.belratro.delivery.fragments.SmallStopFragment
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.TripEventType
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.location.LocationService
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeliveryTest : AppTestBase() {

    /**
     * Reads the TextView with this id in the given screen and returns its text as a String.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * setup() runs the whole start-up lifecycle, so the screen is resumed and laid out when it is
     * returned. The controller is added to controllers, where later steps can reach it.
     */
    private fun signScreen(intent: Intent) =
        Robolectric.buildActivity(SignActivity::class.java, intent).setup().also { controllers.add(it) }.get()

    /**
     * Draws one stroke on the pad, which is enough to enable the done button. The pad is the first
     * child of signatureLayout.
     */
    private fun sign(activity: SignActivity) {
        val pad = activity.findViewById<View>(R.id.signatureLayout).let { (it as android.view.ViewGroup).getChildAt(0) }
        val now = SystemClock.uptimeMillis()
        // The points run (10,5), (60,30), (90,45), since y is always x / 2. All three events share
        // one timestamp.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, x / 2, 0))
        }
    }

    private fun chooseStatus(activity: SignActivity, code: String) {
        val dropdown = activity.findViewById<TextInputLayout>(R.id.status_code_dropdown).editText as AutoCompleteTextView
        // The trailing space keeps one code from matching a longer code that starts with it. If no
        // item matches, first throws NoSuchElementException.
        val position = (0 until dropdown.adapter.count).first { dropdown.adapter.getItem(it).toString().startsWith("$code ") }
        // The listener is called directly with a null parent and view, so only the position it
        // gets matters.
        dropdown.onItemClickListener.onItemClick(null, null, position, 0)
    }

    /**
     * Stop positions start at 1 and the server's action list is indexed from 0, so position 1
     * reads element 0. This relies on actions() being in position order.
     */
    private fun orderActionId(position: Int) =
        actions()[position - 1].asJsonObject.getAsJsonObject("order_action").get("id").asString

    @Test
    fun theStopDetailShowsOneStop() {
        val detail = detailScreen(1)
        assertEquals("Stop 1: order 5001", text(detail, com.belratro.core.R.id.header_title))
        assertEquals("Bakkerij Peeters", text(detail, R.id.company_txt))
        assertEquals("Kerkstraat 1\n2000, Antwerpen\nBE", text(detail, R.id.address_info_txt))
        assertEquals("CLIENT-A", text(detail, R.id.client_code_txt))
        assertEquals("505.00 kg", text(detail, R.id.kg_value_txt))
        val types = text(detail, R.id.attribute_types_txt).lines()
        val counts = text(detail, R.id.attribute_values_txt).lines()
        // Types and counts are two parallel multi-line texts. Zipping them pairs line i of one
        // with line i of the other, so the map checks that each type sits next to its own count.
        assertEquals(mapOf("PAL" to "2", "BOX" to "1"), types.zip(counts).toMap())
        assertEquals("DOCK", text(detail, R.id.additional_attributes_codes_txt))
        assertEquals("3", text(detail, R.id.additional_attributes_values_txt))
        val stop = detail.supportFragmentManager.fragments.filterIsInstance<SmallStopFragment>().single()
        // texts, from the base class, collects the texts of the stop fragment's views: the action
        // letter, the action name and the reference.
        assertEquals(listOf("L", "Levering", "REF-5001"), texts(stop.requireView()))

        detail.findViewById<View>(R.id.navigate_btn).performClick()
        val maps = shadowOf(detail).nextStartedActivity
        // The navigation URI joins the address lines with spaces where the address view shows
        // newlines.
        assertEquals(Uri.parse("google.navigation:q=Kerkstraat 1 2000, Antwerpen BE"), maps.data)
        // The intent is pinned to the maps app's package, so it does not open a chooser.
        assertEquals("com.google.android.apps.maps", maps.`package`)
    }

    @Test
    fun severalStopsShareOneDetailWithTheirOrderNumbers() {
        val detail = detailScreen(1, 2)
        val header = detail.findViewById<TextView>(com.belratro.core.R.id.header_title)
        // With more than one stop, the header shows the consolidated title instead of "Stop n:
        // order m".
        assertEquals(context.getString(R.string.order_action_detail_page_header_consolidated), header.text.toString())
        // The weight is summed over both stops: 505.00 kg for stop 1 plus 300.00 kg for stop 2
        // gives 805.00 kg.
        assertEquals("805.00 kg", text(detail, R.id.kg_value_txt))
        assertEquals(2, detail.supportFragmentManager.fragments.filterIsInstance<SmallStopFragment>().size)
        // These views describe a single stop's address and client, so all of them are hidden when
        // stops are combined.
        for (id in listOf(R.id.navigate_btn, R.id.company_txt, R.id.address_info_txt, R.id.client_code_txt)) {
            assertEquals(View.GONE, detail.findViewById<View>(id).visibility)
        }
        header.performClick()
        // A tap on the header lists the order numbers one per line in a dialog.
        assertEquals("5001\n5002", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun deliveringStartsTheScanThenTheSignatureAndCompletesTheStop() {
        val detail = detailScreen(1)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This gives LocationService a fresh GPS fix before the start click writes the begin
        // event. Idling the main looper delivers the simulated fix to the listener.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.2; longitude = 4.4; time = System.currentTimeMillis() }
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        LocationService.reInitWithBestProvider(context)
        shadowOf(manager).simulateLocation(fix)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        detail.findViewById<View>(R.id.startNext_btn).performClick()
        val db = DbHelper(context)
        // The start click alone writes exactly one event, the begin event, before any scan is
        // done.
        assertEquals(listOf(TripEventType.ORDERACTION_BEGIN), Converters.fetchAllTripEventsFromDataBase(db).map { it.type })
        val scan = shadowOf(detail).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component?.className)
        // Android hands the scan screen copies of the order actions, as a parcel.
        val parcel = android.os.Parcel.obtain()
        scan.intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The scan screen is built from the unparcelled intent, so it works on its own copies of
        // the order actions.
        val scanScreen = Robolectric.buildActivity(ScanActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        // These three codes are the two pallets and the box of stop 1. The screen finishes by
        // itself after the last one.
        for (code in listOf("PAL-1", "PAL-2", "BOX-1")) typeAndEnter(scanScreen, scanScreen.scanInput, code)
        assertTrue(scanScreen.isFinishing)
        // The result is delivered by hand. This makes the detail move on to the signature screen.
        shadowOf(detail).receiveResult(scan.intent, Activity.RESULT_OK, Intent())

        val sign = shadowOf(detail).nextStartedActivityForResult
        assertEquals(SignActivity::class.java.name, sign.intent.component?.className)
        shadowOf(detail).receiveResult(sign.intent, Activity.RESULT_OK, Intent())
        // The trip is read back from the database, so completion and scans must have been written
        // there and not only to memory.
        val trip = Converters.fetchFirstTripFromDataBase(db)!!
        assertEquals(true, trip.actions.first { it.position == 1 }.completed)
        assertEquals(listOf(true, true, true), trip.actions.first { it.position == 1 }.orderAction!!.getAllShippingUnits().map { it.scanned })
        assertEquals(listOf(TripEventType.ORDERACTION_BEGIN, TripEventType.ORDERACTION_END),
            Converters.fetchAllTripEventsFromDataBase(db).sortedBy { it.createdAt }.map { it.type })
        // A completed stop hides its start button.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.startNext_btn).visibility)
    }

    @Test
    fun withoutRequiredScanStartGoesToSigningAndACancelledSignatureCompletesNothing() {
        val detail = detailScreen(2)
        // commit() writes synchronously, so the start click already sees scanning as not required
        // and goes straight to signing.
        detail.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(context.getString(R.string.required_delivery_scan_key), false).commit()
        detail.findViewById<View>(R.id.startNext_btn).performClick()
        val sign = shadowOf(detail).nextStartedActivityForResult
        assertEquals(SignActivity::class.java.name, sign.intent.component?.className)
        // A cancelled signature finishes the detail, and no stop is marked complete.
        shadowOf(detail).receiveResult(sign.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(detail.isFinishing)
        assertFalse(Converters.fetchFirstTripFromDataBase(DbHelper(context))!!.actions.any { it.completed == true })
    }

    @Test
    fun aCancelledScanClosesTheDetail() {
        val detail = detailScreen(1)
        detail.findViewById<View>(R.id.startNext_btn).performClick()
        val scan = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(scan.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun signingChecksNameAndStatusThenPostsStatusesAndTheSignature() {
        // Marks the first shipping unit SCANNED on the server before the detail loads the stop.
        actions()[0].asJsonObject.getAsJsonObject("order_action").getAsJsonArray("shipping_units")[0].asJsonObject
            .addProperty("current_status", "SCANNED")
        val detail = detailScreen(1)
        detail.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(context.getString(R.string.required_delivery_scan_key), false).commit()
        detail.findViewById<View>(R.id.startNext_btn).performClick()
        val screen = signScreen(shadowOf(detail).nextStartedActivityForResult.intent)
        val done = screen.findViewById<View>(R.id.done_btn)
        // The pad has room to sign on the default 320 x 470 dp screen.
        val pad = (screen.findViewById<View>(R.id.signatureLayout) as android.view.ViewGroup).getChildAt(0)
        // The lower bound is 100 dp, converted to pixels with the display density.
        assertTrue(pad.height >= 100 * context.resources.displayMetrics.density)
        val dropdown = screen.findViewById<TextInputLayout>(R.id.status_code_dropdown).editText as AutoCompleteTextView
        // The dropdown offers three status codes.
        assertEquals(3, dropdown.adapter.count)
        // The done button tracks whether the pad has ink: it starts disabled, a stroke enables it,
        // and clear disables it again.
        assertFalse(done.isEnabled)
        sign(screen)
        assertTrue(done.isEnabled)
        screen.findViewById<View>(R.id.clear_btn).performClick()
        assertFalse(done.isEnabled)
        sign(screen)

        // Checks run in order, the signer's name first and the status code second. Each failure
        // only shows a toast.
        done.performClick()
        assertEquals(context.getString(R.string.no_name), ShadowToast.getTextOfLatestToast())
        screen.findViewById<CustomTextInput>(R.id.signer_name_input).setText("J. Peeters")
        screen.findViewById<CustomTextInput>(R.id.textinput_description_input).setText("at the back door")
        done.performClick()
        assertEquals(context.getString(R.string.no_status_code), ShadowToast.getTextOfLatestToast())
        // Nothing is posted while the form is invalid.
        assertTrue(server.posted.isEmpty())

        chooseStatus(screen, "COMPLETED")
        done.performClick()
        // Uploads run asynchronously. waitFor polls until the screen finishes itself.
        waitFor("signed") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val unitId = actions()[0].asJsonObject.getAsJsonObject("order_action").getAsJsonArray("shipping_units")[0].asJsonObject.get("id").asString
        // The pre-scanned unit gets exactly one status post with a scanned description.
        assertEquals("scanned PAL-1", server.postedTo("/shippingunit/$unitId/add_status/").single().get("description").asString)
        // The order action's status description joins the signer's name and the remark with " - ".
        assertEquals("J. Peeters - at the back door",
            server.postedTo("/orderaction/${orderActionId(1)}/add_status/").single().get("description").asString)
        assertEquals("SIGNATURE", server.postedTo("/orderaction/${orderActionId(1)}/add_file/").single().get("type").asString)
        // The server now reports the chosen status as the action's current status.
        assertEquals("COMPLETED", actions()[0].asJsonObject.get("current_status").asString)
    }

    @Test
    fun theSignatureIsUploadedOncePerOrderAction() {
        val detail = detailScreen(1, 2)
        // The signature screen is given an orderActions extra built from the detail's tripActions
        // extra. This covers both stops without using the start button.
        val screen = signScreen(Intent(context, SignActivity::class.java)
            .putExtra("orderActions", ArrayList<OrderAction>(detail.intent.getParcelableArrayListExtra<com.belratro.delivery.models.TripAction>("tripActions")!!.map { it.orderAction!! })))
        sign(screen)
        screen.findViewById<CustomTextInput>(R.id.signer_name_input).setText("J. Peeters")
        chooseStatus(screen, "NOT_DELIVERED")
        screen.findViewById<View>(R.id.done_btn).performClick()
        // One signature covers two order actions. Two add_file posts are expected in total, one
        // per order action.
        waitFor("uploaded") { server.postedTo("/add_file/").size == 2 }
        assertEquals(1, server.postedTo("/orderaction/${orderActionId(1)}/add_file/").size)
        assertEquals(1, server.postedTo("/orderaction/${orderActionId(2)}/add_file/").size)
    }

    @Test
    fun aPhotoIsUploadedToEveryOrderActionAndTheServersErrorIsShown() {
        detailScreen(1, 2).capturePhoto()
        // controllers.last() is the detail that detailScreen just opened. Its next started intent
        // is the camera request.
        val camera = shadowOf(controllers.last().get() as Activity).nextStartedActivityForResult
        // The system recreates the screen while the camera app is in front.
        val detail = controllers.last().recreate().get() as OrderActionDetailActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The photo's target is a content URI under the app's file provider authority.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.belratro.delivery.provider", output.authority)
        // The camera app writes the picture to the file behind the URI.
        File(detail.externalCacheDir, "Image.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The server now holds a different id for the second order action. The app's upload for it
        // names an id the server does not know, and the server answers with an error.
        actions()[1].asJsonObject.getAsJsonObject("order_action").addProperty("id", "00000000-0000-4000-8000-00000000dead")
        // Null result data is passed, as camera apps leave the picture at EXTRA_OUTPUT instead.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor("both uploads answered") { server.postedTo("/add_file/").size == 2 }
        // Both uploads are typed ORDER_PICTURE and carry the file as a base64 data URL with the
        // image/png prefix.
        assertTrue(server.postedTo("/add_file/").all { it.get("type").asString == "ORDER_PICTURE" && it.get("file").asString.startsWith("data:image/png;base64,") })
        // The first upload shows the success toast, and the second shows the server's own error
        // text.
        waitFor("answers shown") {
            ShadowToast.showedToast(context.getString(R.string.successful_image_upload)) && ShadowToast.showedToast("Unknown order action.")
        }
    }
}
