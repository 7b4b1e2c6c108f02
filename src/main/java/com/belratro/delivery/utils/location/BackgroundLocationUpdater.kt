package com.belratro.delivery.utils.location

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.belratro.core.Http
import com.belratro.delivery.R
import com.belratro.delivery.models.Trip
import com.belratro.delivery.models.TripEvent
import com.belratro.delivery.models.TripEventType
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.max

/**
 * Class used to frequently send the current geo-location of the device to the backend.
 *
 * Geo-locations are only recorded and sent while the object is active (see [start] and [stop]).
 * The devices' geo-location is automatically fetched, whenever the object is initialized.
 * */
class BackgroundLocationUpdater(_context: Context,
                                _trip: Trip,
                                _dbHelper: DbHelper) {
    fun start() {
        active = true
    }

    fun stop() {
        active = false
        serviceJob.cancel()
    }

    private val context: Context = _context
    private val dbHelper: DbHelper = _dbHelper
    private var trip: Trip = _trip
    /**
     * Starts true, so recording begins at construction without a call to start().
     */
    private var active: Boolean = true
    private val serviceJob = Job()
    private val interval = 30
    private val reInitLocationServiceInterval = 30
    private val maxNumberOfLocationsToSend = 40

    init {
        LocationService.init(_context)

        /* Launch coroutine that repeatedly fetches the last geo-location of the device, stores it as a
        * location trip event and sends the stored trip events to the backend. */
        // stop() cancels serviceJob, which ends both loops.
        val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
        serviceScope.launch {
            fetchDeviceLocationFlow().collect { geoLocation ->
                TripEvent(geoLocation.second, geoLocation.first.first, geoLocation.first.second, null, TripEventType.LOCATION_CHANGE).insertIntoDB(dbHelper)

                /* Send newly saved Trip Events to Backend */
                sendLocationsUpdateToBackend()
            }
        }

        /* Launch coroutine that repeatedly calls LocationService.reInitWithBestProvider(context). */
        serviceScope.launch {
            reInitLocationServiceFlow().collect()
        }
    }

    /**
     * Flow that, every [interval] seconds while the object is active, emits the last geo-location of
     * LocationService together with the time it was fetched, if it was fetched within the last interval.
     * */
    private fun fetchDeviceLocationFlow(): Flow<Pair<Pair<Double,Double>, Long>> = flow {
        val pollingFrequency = (interval * 1000).toLong()

        while(true) {
            /* A geo-location fetched within the last interval is emitted by the flow, which will then be
                stored and sent to the backend. Otherwise nothing is emitted. */
            if (active) {
                val geoLocation = LocationService.lastLocation
                val timeOfGeoLocationRequest = LocationService.lastLocationFetchTime

                // A missing fix, or one older than pollingFrequency (30000 ms), produces no trip
                // event.
                if (geoLocation != null && System.currentTimeMillis() - timeOfGeoLocationRequest < pollingFrequency) {
                    this.emit(Pair(geoLocation, timeOfGeoLocationRequest))
                } else {
                    Log.d("BABELLOG", "No new location available...")
                }
            }

            // Delaying after the check makes the first poll happen immediately.
            delay(pollingFrequency)
        }
    }.flowOn(Dispatchers.Default)

    private fun reInitLocationServiceFlow(): Flow<String> = flow {
        val pollingFrequency = (reInitLocationServiceInterval * 1000).toLong()

        while(true) {
            // Delaying first avoids repeating the init done just before the loops start.
            delay(pollingFrequency)

            LocationService.reInitWithBestProvider(context)
        }
    }

    /**
     * Sends the trip events stored in the database to the backend and deletes them once the upload succeeded.
     * */
    private fun sendLocationsUpdateToBackend() {
        val putData = JSONObject()
        // This snapshot is also what gets deleted on success. Location events left out by sampling
        // are deleted too and are never sent. Events inserted while the request is in flight
        // survive for the next upload.
        val events = Converters.fetchAllTripEventsFromDataBase(dbHelper)

        /* In order to send at most "maxNumberOfLocationsToSend" events, all start and stop events are kept and
         * the remaining number of location events is sampled evenly from all location events; the result is
         * sorted by creation time.
         * */

        val sortedEvents = events.sortedBy { it.createdAt }

        /* Every trip event significant to the start or stop of the trip is always transmitted. */
        val startOrStopEvents = sortedEvents.filter { it.type == TripEventType.ORDERACTION_BEGIN || it.type == TripEventType.ORDERACTION_END }
        val gpsEvents = sortedEvents.filter { it.type == TripEventType.LOCATION_CHANGE }

        // Start/stop events are never dropped, so with more than 40 of them the request exceeds
        // maxNumberOfLocationsToSend.
        val maxNumberOfGPSLocationsToSend: Int = max(0, maxNumberOfLocationsToSend - startOrStopEvents.size)
        /* Make sampling of sending events */
        var sampledGpsEvents: List<TripEvent> = when {
            // everything can be sent
            gpsEvents.size <= maxNumberOfGPSLocationsToSend -> gpsEvents
            // Only reached when gpsEvents is non-empty, so this branch is what keeps step from
            // dividing by zero.
            maxNumberOfGPSLocationsToSend == 0 -> listOf<TripEvent>()
            // sample points
            else -> {
                val step = gpsEvents.size.toDouble() / maxNumberOfGPSLocationsToSend.toDouble()
                val sampleCount:Int = maxNumberOfGPSLocationsToSend

                // Picks the middle of each of sampleCount equal slices. Example: 100 location
                // events and 2 start/stop events give 38 slots, step ≈ 2.63, so indices 1, 3, 6, …
                // up to 98. The largest index stays below gpsEvents.size.
                List(sampleCount) { index ->
                    gpsEvents[(index * step + step/2).toInt()]
                }
            }
        }

        /* Combine start/stop events and sampled location events in chronological order. */
        val eventsToSend = (startOrStopEvents + sampledGpsEvents).sortedBy { it.createdAt }

        /* Reduce every event to the keys sent to the backend */
        var reducedEvents = eventsToSend.map {
            return@map JSONObject().apply {
                put("time", it.createdAt)
                put("latitude", it.latitude)
                put("longitude", it.longitude)
                put("trip_action", it.tripActionID)
                put("type", it.type)
            }
        }

        val jsonArray = JSONArray(reducedEvents)

        putData.put("events", jsonArray)

        Http.makeApiPOSTRequest(context, trip.url + "add_events/", putData, { data ->
            Log.d("BABELLOG", "Sent new locations to backend!")

            //Delete all fetched Trip Events from the database
            events.forEach { e ->
                e.deleteFromDB(dbHelper)
            }
        }, { error ->
            Toast.makeText(context, context.getString(R.string.location_upload_failed), Toast.LENGTH_SHORT).show()
        })
    }
}
