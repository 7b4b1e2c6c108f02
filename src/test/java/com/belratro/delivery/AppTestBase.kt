package com.belratro.delivery

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.delivery.fragments.TripActionFragment
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import stubs.StandInServer

/**
 * Starts the server stand-in for each test and does what the login app and the user do before
 * MainActivity starts: the launcher intent with the login extras, and the permissions granted.
 */
abstract class AppTestBase {
    lateinit var server: StandInServer
    val controllers = ArrayList<ActivityController<*>>()
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StandInServer(0, StandInServer.readData(StandInServer.DATA_FILE))
    }

    @After
    fun stopServer() {
        // Ends the trip updater's polling with the screens' lifecycles.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // Hands answers still in flight to the trip updater's blocking request, which would
        // otherwise hold a worker thread for good.
        if (controllers.isNotEmpty()) repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    fun actions(trip: Int = 0) = server.data.getAsJsonArray("trips")[trip].asJsonObject.getAsJsonArray("actions")

    fun setStatus(position: Int, status: String) =
        actions()[position - 1].asJsonObject.addProperty("current_status", status)

    /** Keeps trip 1001 as the one PLANNED trip, so MainActivity looks it up, stores it and opens it. */
    fun openTrip(): Intent {
        server.data.getAsJsonArray("trips").remove(1)
        grantPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        controllers.add(main)
        var intent: Intent? = null
        waitFor("trip opened") { shadowOf(main.get()).nextStartedActivityForResult?.intent?.also { intent = it } != null }
        return intent!!
    }

    fun tripScreen(): TripActivity {
        val intent = openTrip()
        val db = DbHelper(context)
        waitFor("status codes loaded") { StatusCodesUtil.getStatusCodesFromLocalDB(db, StatusCodeResource.TRIP).size == 2 }
        val trip = Robolectric.buildActivity(TripActivity::class.java, intent).setup()
        controllers.add(trip)
        return trip.get()
    }

    /** Opens the stop detail from the trip screen: a tap for one stop, a selection for several. */
    fun detailScreen(vararg positions: Int): OrderActionDetailActivity {
        val trip = tripScreen()
        val stops = fragments(trip, R.id.todo_fragment_container)
        if (positions.size == 1) {
            stops[positions[0] - 1].requireView().findViewById<View>(R.id.linear_layout).performClick()
        } else {
            positions.forEach { stops[it - 1].requireView().findViewById<View>(R.id.linear_layout).performLongClick() }
            trip.findViewById<View>(R.id.ok_selected_btn).performClick()
        }
        val intent = shadowOf(trip).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(OrderActionDetailActivity::class.java, intent).setup().also { controllers.add(it) }.get()
    }

    fun fragments(activity: TripActivity, container: Int): List<TripActionFragment> {
        val views = activity.findViewById<ViewGroup>(container)
        return activity.supportFragmentManager.fragments.filterIsInstance<TripActionFragment>()
            .filter { it.view?.parent == views }
            .sortedBy { views.indexOfChild(it.view) }
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Empties the field and taps into it, then types the text and Enter on a keyboard; the window hands the keys to the focused view. */
    fun typeAndEnter(activity: Activity, field: CustomTextInput, text: String) {
        field.setText("")
        field.findViewById<EditText>(com.belratro.core.R.id.text_input_edit_text).requestFocus()
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()) +
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER) + KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        keys.forEach { activity.dispatchKeyEvent(it) }
    }

    /** Opens the library's camera scanner and shows it a blank frame, then a QR code of the text. */
    fun cameraReads(intent: Intent, text: String): CameraBarcodeScannerActivity {
        val camera = Robolectric.buildActivity(CameraBarcodeScannerActivity::class.java, intent).setup().get()
        val size = camera.camera!!.parameters.previewSize
        // An NV21 frame, white, then with the code drawn black in its luminance plane.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        shadowOf(camera.camera).invokePreviewCallback(frame)
        assertFalse(camera.isFinishing)
        val side = minOf(size.width, size.height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        for (y in 0 until side) for (x in 0 until side) if (code[x, y]) frame[y * size.width + x] = 0
        shadowOf(camera.camera).invokePreviewCallback(frame)
        assertTrue(camera.isFinishing)
        return camera
    }

    fun grantPermissions(vararg permissions: String = ALL_PERMISSIONS) {
        shadowOf(context).grantPermissions(*permissions)
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(context.packageName, true)
    }

    fun launcherIntent(token: String? = server.data.get("token").asString): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(context, MainActivity::class.java)
            .putExtra(context.getString(R.string.deviceToken), token)
            .putExtra(context.getString(R.string.userToken), server.address)
            .putExtra(context.getString(R.string.saved_account_key), "driver")
            .putExtra(context.getString(R.string.saved_email_key), "driver@example.com")

    /** Idles the main looper until the condition holds, as answers arrive on other threads. */
    fun waitFor(message: String, seconds: Int = 10, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        var met = condition()
        while (!met && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            met = condition()
        }
        assertTrue(message, met)
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
    }
}
