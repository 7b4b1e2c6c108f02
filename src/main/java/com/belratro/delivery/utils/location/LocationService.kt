package com.belratro.delivery.utils.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.util.Log

/**
 * A singleton object that provides location-related services to the application.
 *
 * This object is responsible for:
 * - Initializing the location updates
 * - Stopping the location updates
 * - Retrieving the best location provider
 */
object LocationService {
    /**
     * Guards init so that repeated calls register only one listener. stop() clears it so init can
     * run again.
     */
    private var isInitialized = false

    // Location manager to request location updates based on current best provider
    private lateinit var locationManager: LocationManager

    // Listener for location updates
    private lateinit var locationListener: LocationListener

    // Latest location data retrieved from the location manager
    var lastLocation: Pair<Double, Double>? = null
        /**
         * Latitude first, then longitude; null until the first fix arrives.
         */
        private set

    // Timestamp of the last location fetch
    var lastLocationFetchTime: Long = 0
        /**
         * Milliseconds from System.currentTimeMillis; 0 until the first fix.
         */
        private set

    /**
     * Initializes the location manager and location listener.
     *
     * This function is responsible for:
     * - Checking if the service is already initialized
     * - Initializing the location manager
     * - Initializing the location listener
     * - Requesting location updates based on the best provider
     *
     * @param context The context to retrieve the system location service.
     */
    fun init(context: Context) {
        // Check if the service is already initialized
        if (isInitialized) return
        // The flag is set before registering, so after a failed request later init calls still
        // return early until stop() runs.
        isInitialized = true

        // Initialize the location manager
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Initialize the location listener
        locationListener = LocationListener { location ->
            lastLocation = Pair(location.latitude, location.longitude)
            lastLocationFetchTime = System.currentTimeMillis()
        }

        // Retrieve the best location provider
        val provider = getBestProvider(context)

        // Request location updates based on the best provider
        try {
            // Zero minimum time and distance ask for every update the provider delivers. provider
            // is null when no provider is enabled; the !! then throws, and the generic catch logs
            // it.
            locationManager.requestLocationUpdates(provider!!,0, 0f, locationListener)
        } catch (e: SecurityException) {
            // Thrown when location permission is not granted.
            Log.d("BABELLOG", "COULD NOT SETUP LocationService")
        } catch (e: Exception) {
            Log.d("BABELLOG", "NO LOCATION PROVIDER AVAILABLE")
        }
    }

    /**
     * Stops the location updates and removes the location listener.
     *
     * This function is responsible for:
     * - Removing location updates
     * - Marking the service as uninitialized
     */
    fun stop() {
        // Remove location updates
        if (isInitialized) {
            // locationManager and locationListener are lateinit and unset before the first init,
            // so removal only happens after init.
            locationManager.removeUpdates(locationListener)
        }

        // Mark the service as uninitialized
        isInitialized = false
    }

    /**
     * Re-initializes the location manager based on the current best provider.
     *
     * This function is responsible for:
     * - Stopping the location updates
     * - Initializing the location manager with the best provider
     *
     * @param context The context to retrieve the system location service.
     */
    fun reInitWithBestProvider(context: Context) {
        // stop must come first, because init returns early while isInitialized is true.
        stop()
        init(context)
        Log.d("BABELLOG", "Re-Initialized LocationService based on current best provider.")
    }

    /**
     * Retrieves the best location provider based on the app's permissions and the device's available providers.
     *
     * This function is responsible for:
     * - Fetching the last known location from all available providers
     * - Selecting the provider with the highest accuracy
     *
     * @param context The context to retrieve the location manager.
     * @return The name of the best location provider.
     */
    private fun getBestProvider(context: Context): String? {
        val mLocationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The passive provider only relays fixes requested by others, so it is never chosen.
        val providers = mLocationManager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

        var bestLocation: Location? = null
        var bestProvider: String? = null

        for (provider in providers) {
            val l = mLocationManager.getLastKnownLocation(provider) ?: continue
            // A lower accuracy value is a smaller error radius in metres, so 5 m beats 30 m. On a
            // tie the first provider found is kept.
            if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                bestLocation = l
                bestProvider = provider
            }
        }

        // Without a cached location, the first enabled provider; null when none is enabled.
        return bestProvider ?: providers.firstOrNull()
    }
}
