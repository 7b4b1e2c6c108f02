package com.belratro.delivery.utils.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belratro.core.Http
import com.belratro.core.R
import com.belratro.delivery.models.Trip
import com.belratro.delivery.utils.DbHelper

/**
 * A background service that is set as a foreground service and manages location updates for a trip.
 *
 * This class is responsible for:
 * - Creating the background location updater for the trip
 * - Stopping the location updates
 * - Building the notification for the foreground service
 */
class LocationForegroundService : Service() {
    private lateinit var backgroundLocationUpdater: BackgroundLocationUpdater
    private lateinit var dbHelper: DbHelper

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Initializes the service and manages the location updates.
     *
     * This function is called when the service is started. It is responsible for:
     * - Initializing the Http and DbHelper classes
     * - Retrieving the trip data from the intent
     * - Creating the BackgroundLocationUpdater instance
     * - Building the notification for the foreground service
     *
     * @param intent The [Intent] that started the service.
     * @param flags Additional data about the start request.
     * @param startId A unique integer representing the service.
     * @return [START_NOT_STICKY] if no trip was passed, otherwise [START_STICKY] to indicate that the service should be restarted if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Http and DbHelper are set up on every start command, before the trip check, so each
        // start gets this service as their context.
        Http.init(this)
        dbHelper = DbHelper(this)

        // A null intent and an intent without the "trip" Parcelable extra are treated the same
        // way: the service stops without going foreground.
        val trip: Trip? = intent?.getParcelableExtra("trip")
        if (trip == null) {
            stopSelf()
            // START_NOT_STICKY keeps the system from restarting a service that had no trip to
            // track.
            return Service.START_NOT_STICKY
        }

        // Each start command builds a new updater, after stopping the one an earlier start built.
        if (::backgroundLocationUpdater.isInitialized) backgroundLocationUpdater.stop()
        backgroundLocationUpdater = BackgroundLocationUpdater(
            this, trip, dbHelper
        )

        val notification = buildNotification()
        startForeground(FOREGROUND_SERVICE_ID, notification)

        // After a sticky restart, the system may pass a null intent when no start is pending,
        // which the trip check above turns into stopSelf.
        return Service.START_STICKY
    }

    /**
     * Called when the service is destroyed and handles cleanup.
     *
     * This function is called when the service is destroyed. It is responsible for:
     * - Stopping the location updates
     * - Stopping the background location updater
     * - Removing the foreground service notification
     * - Stopping the service
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop the location updates
        LocationService.stop()
        // A start without a trip built no updater.
        if (::backgroundLocationUpdater.isInitialized) backgroundLocationUpdater.stop()

        // Remove the foreground service notification
        stopForeground(true)
        stopSelf()
    }

    // Method to build the notification for the foreground service
    private fun buildNotification(): Notification {
        // The same id is given to the builder below. Creating a channel that already exists does
        // not change its importance, so editing it here does not affect existing installs.
        val channelId = "location_channel"
        val channelName = "Location Updates"
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        // Create a notification channel (required for Android Oreo and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, importance)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        // Build the notification
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Location Updates")
            .setContentText("Tracking your location...")
            .setSmallIcon(R.drawable.delivery)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        return notification
    }
}
