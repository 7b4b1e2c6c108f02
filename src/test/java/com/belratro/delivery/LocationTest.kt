/*
 * Robolectric tests of location tracking during a trip. They cover the foreground service that the
 * trip screen starts, the fixes LocationService takes from the location manager, and the upload of
 * queued trip events to the trip's add_events endpoint. A test opens tripScreen, feeds a GPS fix
 * with fix(), then builds the service from the intent the trip screen started. The service stores
 * events in the database, posts them to the server and deletes them once the post succeeds. The
 * service controller is kept in one field so that stopService, run after each test, can destroy
 * whatever is still running.
 */
package com.belratro.delivery

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.belratro.delivery.models.TripEvent
import com.belratro.delivery.models.TripEventType
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.location.LocationForegroundService
import com.belratro.delivery.utils.location.LocationService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

// The location package reads the clock that the looper moves, so a fix can be made stale.
@Config(instrumentedPackages = ["com.belratro.delivery.utils.location"])
@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTestBase() {
    /**
     * Holds the running service's controller so stopService can destroy it after the test. Tests
     * that destroy the service themselves set it to null, so stopService does not destroy it a
     * second time.
     */
    private var service: ServiceController<LocationForegroundService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /** A fix from the GPS provider, as the device's location manager reports it. */
    private fun fix(latitude: Double, longitude: Double) {
        // The fix is timestamped with the current time, so it starts out fresh.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is set as the last known location before the re-init, so the provider has a
        // cached fix when LocationService picks it.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        LocationService.reInitWithBestProvider(context)
        shadowOf(manager).simulateLocation(location)
        // Idling the main looper delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the service with the intent TripActivity started it with. */
    private fun startService(intent: Intent = shadowOf(context).nextStartedService): LocationForegroundService =
        Robolectric.buildService(LocationForegroundService::class.java, intent).create().also { service = it }
            .startCommand(0, 1).get()

    /** Destroys the service, then lets the updater's 30 s re-init come due: no listener may be left. */
    private fun assertTrackingStaysOffOnceTheServiceIsGone() {
        service!!.destroy()
        service = null
        // 35 s takes the clock past the 30 s re-init, so a re-init left scheduled would register a
        // listener here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    /**
     * Returns one inner list per add_events request, holding that request's events in the order
     * they were sent.
     */
    private fun sent(): List<List<com.google.gson.JsonObject>> =
        server.postedTo("/add_events/").map { body -> body.getAsJsonArray("events").map { it.asJsonObject } }

    @Test
    fun theTripScreenStartsTrackingThatSendsTheLocationToTheTrip() {
        tripScreen()
        fix(51.2, 4.4)
        val started = startService()
        val notification = shadowOf(started).lastForegroundNotification
        assertEquals(com.belratro.core.R.drawable.delivery, notification.smallIcon.resId)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).notificationChannels.isNotEmpty())

        waitFor("events sent") { sent().isNotEmpty() }
        // Exactly one request was sent, and it carried exactly one event.
        val event = sent().single().single()
        assertEquals("LOCATION_CHANGE", event.get("type").asString)
        assertEquals(51.2, event.get("latitude").asDouble, 1e-9)
        assertEquals(4.4, event.get("longitude").asDouble, 1e-9)
        val tripId = server.data.getAsJsonArray("trips")[0].asJsonObject.get("id").asString
        // The post goes to the add_events path of the first trip on the server.
        assertTrue(server.posted.last().get("path").asString.endsWith("/trip/$tripId/add_events/"))
        // A successful post removes the sent events from the local database.
        waitFor("sent events deleted") { Converters.fetchAllTripEventsFromDataBase(DbHelper(context)).isEmpty() }

        // Once the service is gone, tracking stays off past the updater's 30 s re-init.
        assertTrackingStaysOffOnceTheServiceIsGone()
    }

    @Test
    fun atMostFortyEventsAreSentWithEveryBeginAndEndAndLocationsSampledInTimeOrder() {
        tripScreen()
        fix(51.2, 4.4)
        val db = DbHelper(context)
        // Every inserted event is dated about 1000 s before the fix, so the fix's own event is the
        // newest.
        val start = LocationService.lastLocationFetchTime - 1_000_000
        // 99 location events, one second apart, with latitudes 50 to 148. Together with the fix's
        // event this makes 100 location events.
        for (i in 0 until 99) TripEvent(start + i * 1000L, 50.0 + i, 4.0, null, TripEventType.LOCATION_CHANGE).insertIntoDB(db)
        TripEvent(start + 500, 1.0, 1.0, "a", TripEventType.ORDERACTION_BEGIN).insertIntoDB(db)
        TripEvent(start + 98_500, 2.0, 2.0, "a", TripEventType.ORDERACTION_END).insertIntoDB(db)
        startService()
        waitFor("events sent") { sent().isNotEmpty() }

        val events = sent().single()
        // 40 = the begin and end events + 38 location samples.
        assertEquals(40, events.size)
        assertEquals(listOf("ORDERACTION_BEGIN", "ORDERACTION_END"),
            events.map { it.get("type").asString }.filter { it != "LOCATION_CHANGE" })
        val times = events.map { it.get("time").asLong }
        assertEquals(times.sorted(), times)
        // 100 location events in 38 slots: the middle of each slice, from index 1 to 98.
        val latitudes = events.filter { it.get("type").asString == "LOCATION_CHANGE" }.map { it.get("latitude").asDouble }
        // Index 1 has latitude 50 + 1 = 51.0. Index 98 has latitude 148. The fix at index 99, with
        // latitude 51.2, is not sampled.
        assertEquals(51.0, latitudes.first(), 1e-9)
        assertEquals(50.0 + 98, latitudes.last(), 1e-9)
    }

    @Test
    fun aStaleFixIsNotRecorded() {
        tripScreen()
        fix(51.2, 4.4)
        // Ages the fix by 31 s before the service starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        startService()
        // The real sleep gives background work time to run before the looper is idled. Neither the
        // server nor the database receives an event.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sent().isEmpty())
        assertTrue(Converters.fetchAllTripEventsFromDataBase(DbHelper(context)).isEmpty())
    }

    @Test
    fun aFailedUploadShowsTheErrorAndKeepsTheEvents() {
        tripScreen()
        // The server is stopped before the service starts, so the first upload fails.
        server.stop()
        fix(51.2, 4.4)
        startService()
        waitFor("failure shown", 40) { ShadowToast.showedToast(context.getString(R.string.location_upload_failed)) }
        // The failed upload leaves the fix's single location event in the database.
        assertEquals(listOf(TripEventType.LOCATION_CHANGE), Converters.fetchAllTripEventsFromDataBase(DbHelper(context)).map { it.type })
    }

    @Test
    fun aSecondStartReplacesTheFirstTracker() {
        tripScreen()
        fix(51.2, 4.4)
        startService()
        // A second start command reaches the same service, with start id 2.
        service!!.startCommand(0, 2)
        // Once the service is gone, no tracker of either start turns tracking back on.
        assertTrackingStaysOffOnceTheServiceIsGone()
    }

    @Test
    fun aProviderWithoutACachedFixIsListenedTo() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // No last known location is set here, so the provider has no cached fix when
        // LocationService re-inits.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        LocationService.reInitWithBestProvider(context)
        // The simulated fix carries no time.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 5.5 })
        shadowOf(Looper.getMainLooper()).idle()
        LocationService.stop()
        // After stop, lastLocation still holds the fix that arrived through the listener, as a
        // latitude and longitude pair.
        assertEquals(Pair(52.5, 5.5), LocationService.lastLocation)
    }

    @Test
    fun aStartWithoutATripStopsTheService() {
        // The intent carries no trip, so the service stops itself at once.
        val started = startService(Intent(context, LocationForegroundService::class.java))
        assertTrue(shadowOf(started).isStoppedBySelf)
        service!!.destroy()
        service = null
    }
}
