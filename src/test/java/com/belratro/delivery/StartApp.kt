package com.belratro.delivery

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command: MainActivity as the launcher starts it after the login app, against the
 * server stand-in (-Dserver=http://127.0.0.1:PORT for one already running, else one started here),
 * printing the texts the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTestBase() {
    @Test
    fun start() {
        grantPermissions()
        val intent = launcherIntent(System.getProperty("token", "stand-in-token"))
        System.getProperty("server")?.let { intent.putExtra(context.getString(R.string.userToken), it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val loader = activity.findViewById<View>(R.id.bigProgressBar)
        waitFor("the server answered") { loader.visibility == View.GONE }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        println("MainActivity shows:")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
