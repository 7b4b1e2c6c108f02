package com.belratro.delivery

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/**
 * Starts the server stand-in for each test and does what the login app and the user do before
 * MainActivity starts: the launcher intent with the login extras, and the permissions granted.
 */
abstract class AppTestBase {
    lateinit var server: StandInServer
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StandInServer(0, StandInServer.readData(StandInServer.DATA_FILE))
    }

    @After
    fun stopServer() {
        server.stop()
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
