/*
 * Robolectric tests of MainActivity's start-up against the fake server. They cover storing the
 * login extras, the permission request and fetching PLANNED trips. Depending on how many trips
 * there are, the screen shows a message, opens the only trip, lists the trips or shows a lookup
 * form. A trip number can be typed, read by the camera or received by broadcast, and is then
 * looked up, stored and opened in TripActivity. Other tests cover a trip already stored locally,
 * status codes loaded from every page, and database and parcel round trips of Trip and related
 * models.
 */
package com.belratro.delivery

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.view.View
import android.widget.TextView
import com.belratro.core.CustomTextInput
import com.belratro.delivery.fragments.ChooseTripFragment
import com.belratro.delivery.models.OrderActionType
import com.belratro.delivery.models.OrderLine
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.models.Trip
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil
import com.google.gson.JsonObject
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    /**
     * launcherIntent, from the base class, carries the login extras. A null token is passed in to
     * test the login redirect.
     */
    private fun start(intent: Intent = launcherIntent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * This is the server's live JSON array, so edits to it change what later requests return.
     */
    private fun trips() = server.data.getAsJsonArray("trips")

    /** Keeps the given number of PLANNED trips on the server, copies of the first one. */
    private fun plannedTrips(count: Int) {
        // The first trip is taken out before the array is cleared, and every kept trip is a deep
        // copy of it.
        val first = trips()[0].asJsonObject
        while (trips().size() > 0) trips().remove(0)
        for (i in 0 until count) {
            val trip = first.deepCopy()
            // i fills the last digit of the id, so counts up to 10 give distinct, well-formed ids.
            // Numbers run from 1001 up, so 6 trips are numbered 1001 to 1006.
            trip.addProperty("id", "00000000-0000-4000-8000-00000000000$i")
            trip.addProperty("number", 1001 + i)
            trips().add(trip)
        }
    }

    /**
     * Returns null while nothing has been started for a result.
     */
    private fun tripScreenStarted(activity: MainActivity): Intent? =
        shadowOf(activity).nextStartedActivityForResult?.intent

    /**
     * Gives the number of the first trip stored in the database, or null if none is stored.
     */
    private fun storedTripNumber() = Converters.fetchFirstTripFromDataBase(DbHelper(context))?.number

    /** More than five PLANNED trips: MainActivity shows the lookup form. */
    private fun lookupForm(): MainActivity {
        plannedTrips(6)
        grantPermissions()
        val activity = start()
        // The progress bar is hidden once the trips answer has been handled.
        waitFor("answer handled") { activity.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        return activity
    }

    @Test
    fun startStoresTheLoginExtrasAndListsTwoToFivePlannedTrips() {
        grantPermissions()
        val activity = start()
        // Two fragments means both planned trips of the base data are listed.
        waitFor("trips listed") { activity.supportFragmentManager.fragments.size == 2 }

        val prefs = context.getSharedPreferences(context.getString(R.string.credentials_file), Context.MODE_PRIVATE)
        assertEquals("stand-in-token", prefs.getString(context.getString(R.string.saved_token_key), null))
        // The server address from the login extras is stored as the server URL.
        assertEquals(server.address, prefs.getString(context.getString(R.string.server_url), null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.order_number_input).visibility)

        // A tap on the second trip looks it up, stores it and opens the trip screen.
        val second = activity.supportFragmentManager.fragments[1] as ChooseTripFragment
        // A tap on the second row looks up its trip. Trip number 1002 being stored shows that this
        // row, not the first, was chosen.
        second.requireView().findViewById<View>(R.id.linear_layout).performClick()
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        assertEquals(1002, storedTripNumber())
    }

    @Test
    fun startWithoutTokenOpensTheLoginApp() {
        grantPermissions()
        val activity = start(launcherIntent(token = null))
        val login = shadowOf(activity).nextStartedActivity
        // With no token, a VIEW intent on the login URI is started and the screen finishes.
        assertEquals(Intent.ACTION_VIEW, login.action)
        assertEquals(Uri.parse("belratro://login"), login.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startWithoutAGrantedPermissionAsksForIt() {
        // Only camera and coarse location are granted, so the request names just fine location,
        // with its own request code.
        grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertEquals(FINE_LOCATION_PERMISSION_REQUEST_CODE, request.requestCode)
    }

    @Test
    fun noPlannedTripShowsTheMessageAndReload() {
        // No planned trips: the message and the reload button are shown.
        plannedTrips(0)
        grantPermissions()
        val activity = start()
        val noTrips = activity.findViewById<TextView>(R.id.no_trips_txt)
        waitFor("no trips shown") { noTrips.visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.no_trips_text), noTrips.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reload_btn).visibility)
    }

    @Test
    fun onePlannedTripIsOpenedAtOnce() {
        // A single planned trip is opened without showing a list.
        plannedTrips(1)
        grantPermissions()
        val activity = start()
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        assertEquals(1001, storedTripNumber())
    }

    @Test
    fun moreThanFivePlannedTripsShowTheLookupFormAndATypedNumberIsLookedUp() {
        val activity = lookupForm()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.order_number_input).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_container).visibility)

        // typeAndEnter types the number and presses enter. This looks up trip 1004 of the six.
        typeAndEnter(activity, activity.findViewById<CustomTextInput>(R.id.order_number_input), "1004")
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        assertEquals(1004, storedTripNumber())
    }

    @Test
    fun aTripNumberReadByTheCameraIsLookedUp() {
        val activity = lookupForm()
        activity.findViewById<View>(R.id.scan_barcode_btn).performClick()
        // cameraReads hands the camera request a result that reads "1003".
        cameraReads(shadowOf(activity).nextStartedActivityForResult.intent, "1003")
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        assertEquals(1003, storedTripNumber())
    }

    @Test
    fun anUnknownTripNumberShowsTheErrorToast() {
        val activity = lookupForm()
        // 999 is not among 1001 to 1006, so an error toast is shown and no trip screen opens.
        activity.findViewById<CustomTextInput>(R.id.order_number_input).setText("999")
        activity.findViewById<View>(R.id.lookup_btn).performClick()
        waitFor("error shown") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_no_trips) }
        assertNull(tripScreenStarted(activity))
    }

    @Test
    fun aTripNumberFromTheZebraScannerIsLookedUp() {
        // The manufacturer is set before the activity starts. The trip number then arrives as the
        // data string extra of the scan broadcast.
        ShadowBuild.setManufacturer("Zebra Technologies")
        val activity = lookupForm()
        context.sendBroadcast(Intent("com.belratro.SCAN").putExtra("com.symbol.datawedge.data_string", "1003"))
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        assertEquals(1003, storedTripNumber())
    }

    @Test
    fun aStoredTripIsResumedAtOnce() {
        grantPermissions()
        plannedTrips(1)
        // Each poll starts a new activity until one of them opens the trip screen, which means the
        // trip has been stored.
        waitFor("trip stored") {
            val activity = start()
            tripScreenStarted(activity) != null
        }
        // Once the trip is gone from the server, the new start can only open TripActivity from the
        // stored row.
        trips().remove(0)
        val resumed = start()
        assertEquals(TripActivity::class.java.name, tripScreenStarted(resumed)?.component?.className)
        assertEquals(1001, storedTripNumber())
    }

    @Test
    fun aWrongTokenShowsTheAuthError() {
        grantPermissions()
        start(launcherIntent(token = "wrong"))
        // The auth error message is formatted with the name of the resource that failed, "Trips".
        val expected = String.format(context.getString(R.string.request_error_auth), "Trips")
        waitFor("auth error shown") { ShadowToast.showedToast(expected) }
    }

    @Test
    fun statusCodesAreLoadedFromEveryPage() {
        plannedTrips(1)
        grantPermissions()
        val activity = start()
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }
        val db = DbHelper(context)
        // The transport codes are split over two pages. All three must be stored, compared as a
        // sorted list.
        waitFor("the transport codes of both pages stored") {
            StatusCodesUtil.getStatusCodesFromLocalDB(db, StatusCodeResource.TRANSPORT)
                .mapNotNull { it.code }.sorted() == listOf("COMPLETED", "NOT_DELIVERED", "PLANNED")
        }
    }

    @Test
    fun aStoredTripReadsBackAsFetched() {
        plannedTrips(1)
        grantPermissions()
        val activity = start()
        waitFor("trip screen opened") { tripScreenStarted(activity) != null }

        val trip = Converters.fetchFirstTripFromDataBase(DbHelper(context))!!
        val json: JsonObject = trips()[0].asJsonObject
        // The trip URL is the server address, the trip API path, the trip id and a trailing slash.
        assertEquals(server.address + "/api/v1/transport/trip/" + json.get("id").asString + "/", trip.url)
        // Four actions: stops 1 to 3 have order actions, and position 4 is a task.
        assertEquals(4, trip.actions.size)
        val first = trip.actions.first { it.position == 1 }.orderAction!!
        assertEquals(5001, first.order_number)
        assertEquals("Bakkerij Peeters", first.addresses.single().name)
        // The unit codes are sorted because their stored order is not asserted. PAL-1 and PAL-2
        // belong to the order action itself, while BOX-1 belongs to its order line.
        assertEquals(listOf("PAL-1", "PAL-2"), first.shipping_units.mapNotNull { it.code }.sorted())
        assertEquals("BOX-1", first.orderLines.single().shipping_units.single().code)
        assertEquals("3", first.attributes.single().value)
        assertEquals(505.0, first.totalWeightKilograms(), 0.001)
        assertEquals("Refuel at the depot", trip.actions.first { it.position == 4 }.task?.description)

        // Screens get the trip through a parcel: each order action keeps its own type.
        val parcel = Parcel.obtain()
        trip.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Actions are sorted by position before reading the types. mapNotNull drops the task at
        // position 4, which has no order action.
        val types = Trip.CREATOR.createFromParcel(parcel).actions.sortedBy { it.position }.mapNotNull { it.orderAction?.type }
        assertEquals(listOf(OrderActionType.TransportDelivery::class, OrderActionType.TransportDelivery::class,
            OrderActionType.TransportCollection::class), types.map { it::class })
    }

    @Test
    fun rowsStoredWithoutAnIdOrDateReadBack() {
        val db = DbHelper(context)
        // A status code with no id and one with a null id and no extra data are both stored. Each
        // reads back by code, with the id still null.
        StatusCode.Empty("NEW", StatusCodeResource.TRIP).upsertInDB(db)
        StatusCode(null, "OTHER", "Other", null, StatusCodeResource.TRIP).upsertInDB(db)
        assertNull(StatusCode.Empty("NEW", StatusCodeResource.TRIP).apply { fromDB(db) }.id)
        assertEquals("Other", StatusCode.Empty("OTHER", StatusCodeResource.TRIP).apply { fromDB(db) }.description)

        val lineId = UUID.randomUUID()
        // An order line stored with no order action id reads back with order_action_id still null.
        OrderLine(lineId, null, 2.0, arrayListOf(), "line").insertIntoDB(db)
        val line = OrderLine.Empty(lineId, null).apply { fromDB(db) }
        assertEquals(2.0, line.quantity!!, 0.0)
        assertNull(line.order_action_id)

        val tripId = UUID.randomUUID()
        // A trip stored with only a number reads back that number and a null date.
        Trip.Empty(tripId).apply { number = 7 }.insertIntoDB(db)
        val trip = Trip.Empty(tripId).apply { fromDB(db) }
        assertEquals(7, trip.number)
        assertNull(trip.date)
    }
}
