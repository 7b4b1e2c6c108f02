/*
 * Polls the server every 30 seconds for the current trip's planned actions that were modified
 * since the trip was last retrieved, and merges them into the local database. The init block
 * collects the polling flow in the activity's lifecycleScope, so polling ends when that scope is
 * cancelled. The flow runs the blocking HTTP calls on Dispatchers.Default, while the merge runs in
 * the collector on the scope's main-thread dispatcher. After a non-empty batch, the trip is
 * reloaded from the database and passed to onTripUpdate. start and stop only flip a flag that each
 * cycle checks.
 */
package com.belratro.delivery.utils

import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belratro.core.Http
import com.belratro.delivery.R
import com.belratro.delivery.models.Trip
import com.belratro.delivery.models.TripAction
import java.sql.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class BackgroundTripUpdater(
    _activity: AppCompatActivity,
    _trip: Trip,
    _dbHelper: DbHelper,
    _sharedPref: SharedPreferences,
    _onTripUpdate: (Trip) -> Unit,
) {
    private val activity = _activity
    private val dbHelper = _dbHelper
    private var trip = _trip
    private val sharedPref = _sharedPref
    private val onTripUpdate = _onTripUpdate
    /**
     * Starts as true, so polling begins at once without calling start.
     */
    private var active = true

    init {
        activity.lifecycleScope.launch {
            fetchModifiedDataFlow().collect { actions ->
                val actionsToDelete = trip.actions.filter { existingAction ->
                    actions.map { it.id }.contains(existingAction.id)
                }
                // Local actions whose id came back from the server are removed in memory and in
                // the database, then every fetched action is upserted, so the fetched copy takes
                // their place.
                trip.actions.removeAll { actionsToDelete.contains(it) }
                actionsToDelete.forEach { it.deleteFromDB(dbHelper) }
                actions.forEach { it.upsertInDB(dbHelper) }
                // An empty batch skips the reload, so onTripUpdate fires only when something came
                // back.
                if (actions.isNotEmpty()) {
                    reinitTripFromDB()
                }
            }
        }
    }

    private fun fetchModifiedDataFlow(): Flow<List<TripAction>> = flow {
        // Polling interval in milliseconds
        val pollingFrequency = 30L * 1000L
        // The loop never exits on its own; it ends when the collecting scope is cancelled at delay
        // or emit.
        while (true) {
            // While stopped, no request is made, but the loop still wakes every 30 seconds.
            if (active) {
                emit(fetchModifiedTripActions())
            }
            delay(pollingFrequency)
        }
    }.flowOn(Dispatchers.Default)

    private fun reinitTripFromDB() {
        // Reloads the first trip in the database, not one picked by id. If that is null, the old
        // trip stays and no callback fires.
        val t = Converters.fetchFirstTripFromDataBase(dbHelper)
        if (t != null) {
            // The next poll uses this reloaded trip's id and retrieved time.
            trip = t
            onTripUpdate(t)
        }
    }

    /**
     * Fetch the planned trip actions of the current trip modified since the last retrieval.
     *
     * @return a list with the modified trip actions
     */
    private fun fetchModifiedTripActions(): List<TripAction> {
        val rootUrl = sharedPref.getString(activity.getString(R.string.root_url), null)
        val url = Uri.parse("$rootUrl/api/v1/transport/tripaction/").buildUpon()
        url.appendQueryParameter("trip", trip.id.toString())
        // The retrieved milliseconds are sent as a java.sql.Timestamp string in the default time
        // zone.
        url.appendQueryParameter("modified", Timestamp(trip.retrieved).toString())
        url.appendQueryParameter("current_status", "PLANNED")
        val currentUrl = url.build()
        // The time is taken before the request, so changes made while it is in flight fall inside
        // the next window.
        val nextRetrieved = System.currentTimeMillis()
        // A 404 response clears the local database and finishes the activity. Any other error only
        // shows a toast.
        val data = Http.makeSyncApiGETRequest(activity, currentUrl.toString()) { error ->
            if (error.networkResponse != null &&
                error.networkResponse.statusCode.toString() == "404") {
                dbHelper.clearDB()
                activity.finish()
            } else {
                Toast.makeText(
                    activity,
                    String.format(
                        activity.getString(Http.getErrorMsg(error)),
                        "Trips"), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        val resultArray: MutableList<TripAction> = mutableListOf()
        if (data != null) {
            // Update trip in database
            trip.retrieved = nextRetrieved
            // retrieved is advanced and saved only after a response with data arrives.
            trip.updateInDB(dbHelper)
            val results = data.optJSONArray("results")
            val nrModTripActions = data.optInt("total")
            // A missing results array gives zero iterations.
            if (nrModTripActions > 0) {
                for (i in 0 until (results?.length() ?: 0)) {
                    // The list holds only URLs, so each action costs its own GET. An action whose
                    // lookup fails is left out of the batch.
                    val currentUrl = results!!.optJSONObject(i).getString("url")
                    val result = lookupTripAction(currentUrl)
                    if (result != null) {
                        resultArray.add(result)
                    }
                }
            }
        }
        return resultArray
    }

    /**
     * Look up one individual trip action via a given url
     *
     * @param url the given url
     *
     * @return the resulting trip action, or null if the request failed
     */
    private fun lookupTripAction(url: String): TripAction? {
        val data = Http.makeSyncApiGETRequest(activity, url) { error ->
            Toast.makeText(
                activity,
                String.format(
                    activity.getString(Http.getErrorMsg(error)),
                    "Trips"), Toast.LENGTH_SHORT)
                .show()
        }
        // Null means the request failed, and the error callback has already shown a toast.
        return if (data != null)
            TripAction.fromJson(data)
        else
            null
    }

    /**
     * Takes effect at the next wake-up, so the first fetch can come up to 30 seconds later.
     */
    fun start() {
        active = true
    }

    /**
     * A request already running still finishes and is merged.
     */
    fun stop() {
        active = false
    }
}
