package com.belratro.delivery

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.belratro.delivery.fragments.TripActionFragment
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.NotificationService
import com.belratro.delivery.utils.StatusCodesUtil
import com.google.android.material.R as MaterialR
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripActivityTest : AppTestBase() {
    /**
     * Returns the drawable resource of the ball at an index in balls_layout, so the tests can tell
     * red, grey and green apart. There is one ball per stop, with index 0 showing position 1.
     */
    private fun ball(activity: TripActivity, index: Int): Int {
        val ball = activity.findViewById<ViewGroup>(R.id.balls_layout).getChildAt(index) as ImageView
        return shadowOf(ball.drawable).createdFromResId
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    fun tripScreenShowsTheTripAndStartsPausesAndContinues() {
        val activity = tripScreen()
        val title = activity.findViewById<TextView>(com.belratro.core.R.id.header_title)
        assertEquals("Trip 1001", title.text.toString())
        // With native graphics the title is really measured, so a lineCount of 1 shows that the
        // title fits on one line. The header must also end above the pause overlay.
        assertEquals(1, title.lineCount)
        assertTrue(activity.findViewById<View>(com.belratro.core.R.id.header).bottom <= activity.findViewById<View>(R.id.pauseOverlay).top)
        val card = texts(activity.findViewById(R.id.trip_info_card))
        // The info card lists its labels first, then the values: trip number 1001, the date, and a
        // stop count of 4.
        assertEquals(listOf("Trip nummer", "Trip datum", "Stops", "1001", "17/12/2026", "4"), card)
        assertEquals(4, activity.findViewById<ViewGroup>(R.id.balls_layout).childCount)
        assertEquals(listOf("1", "2", "3", "4"), fragments(activity, R.id.todo_fragment_container).map { it.tripAction.position.toString() })
        assertTrue(fragments(activity, R.id.past_fragment_container).isEmpty())

        val todo = activity.findViewById<View>(R.id.todo_scrollview_container)
        activity.findViewById<View>(R.id.collapse_todo_trip_actions_btn).performClick()
        assertEquals(View.GONE, todo.visibility)
        activity.findViewById<View>(com.belratro.core.R.id.header_info_btn).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.trip_info_card).visibility)

        val button = activity.findViewById<Button>(R.id.startPauseContinue_btn)
        val overlay = activity.findViewById<View>(R.id.pauseOverlay)
        // Before start, the pause overlay is visible. The one button then cycles through start,
        // pause and continue. Each press toggles the overlay and relabels the button, and the stop
        // button is enabled once the trip has started.
        assertEquals(View.VISIBLE, overlay.visibility)
        button.performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(context.getString(R.string.pause_txt), button.text.toString())
        assertTrue(activity.findViewById<View>(R.id.stop_btn).isEnabled)
        button.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(context.getString(R.string.continue_txt), button.text.toString())
        button.performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(context.getString(R.string.pause_txt), button.text.toString())
    }
    @Test
    fun ballsAndListsFollowCompletionAndMissingUnits() {
        setStatus(1, "COMPLETED") // its order line's unit is not scanned: red
        setStatus(3, "COMPLETED") // no order lines: green
        val activity = tripScreen()
        // Stop 1 is completed with an unscanned unit, so its ball is red. Stop 3 is completed with
        // nothing to scan, so its ball is green. Open stops 2 and 4 stay grey, and the completed
        // stops move to the past list.
        assertEquals(com.belratro.core.R.drawable.ball_red, ball(activity, 0))
        assertEquals(com.belratro.core.R.drawable.ball_grey, ball(activity, 1))
        assertEquals(com.belratro.core.R.drawable.ball_green, ball(activity, 2))
        assertEquals(com.belratro.core.R.drawable.ball_grey, ball(activity, 3))
        assertEquals(listOf(2, 4), fragments(activity, R.id.todo_fragment_container).map { it.tripAction.position })
        assertEquals(listOf(1, 3), fragments(activity, R.id.past_fragment_container).map { it.tripAction.position })

        // A rotation recreates the screen with the same lists.
        val again = controllers.last().recreate().get() as TripActivity
        // The looper is idled so the recreated screen has re-added its fragments before they are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(2, 4), fragments(again, R.id.todo_fragment_container).map { it.tripAction.position })
        assertEquals(listOf(1, 3), fragments(again, R.id.past_fragment_container).map { it.tripAction.position })
    }

    @Test
    fun stoppingWithOpenStopsAsksFirstThenCompletesWipesAndExits() {
        val activity = tripScreen()
        // The trip's codes stored after the transport's, as when their answer comes last.
        val db = DbHelper(context)
        // Waits until the three transport codes are stored before the trip's COMPLETED code is
        // reloaded, deleted and inserted again. That puts the trip's code after the transport's
        // codes.
        waitFor("transport codes stored") { StatusCodesUtil.getStatusCodesFromLocalDB(db, StatusCodeResource.TRANSPORT).size == 3 }
        StatusCode.Empty("COMPLETED", StatusCodeResource.TRIP).apply { fromDB(db); deleteFromDB(db); insertIntoDB(db) }
        // The trip must be started before stop is enabled. With stops still open, stop first asks
        // through the not-all-stops-completed dialog.
        activity.findViewById<View>(R.id.startPauseContinue_btn).performClick()
        activity.findViewById<View>(R.id.stop_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.not_all_stops_completed),
            dialog.findViewById<TextView>(com.belratro.core.R.id.header_txt).text.toString())

        // exitProcess is turned into an exception, which the looper hands on to the test.
        System.setSecurityManager(object : SecurityManager() {
            // checkPermission allows everything, so checkExit is the only check that throws.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // waitFor with a condition that never holds keeps running until the exit's exception
        // surfaces, and runCatching keeps that exception as the value. The finally block removes
        // the security manager even if the click itself throws.
        val ended = try {
            dialog.findViewById<View>(com.belratro.core.R.id.stop_btn).performClick()
            runCatching { waitFor("process ended") { false } }.exceptionOrNull()
        } finally {
            System.setSecurityManager(null)
        }
        // The exception may arrive wrapped, so the whole cause chain is searched for exit status
        // 0.
        assertTrue(ended.toString(), generateSequence(ended) { it.cause }.any { it.message == "exit 0" })
        // The single post to the trip's add_status must carry the id of the COMPLETED code whose
        // resource is trip, not the transport one. The local trip must also be wiped.
        assertEquals("COMPLETED", server.data.getAsJsonArray("trips")[0].asJsonObject.get("current_status").asString)
        val tripCompleted = server.data.getAsJsonArray("status_codes").map { it.asJsonObject }
            .single { it.get("code").asString == "COMPLETED" && it.get("resource").asString == "trip" }
        val tripId = server.data.getAsJsonArray("trips")[0].asJsonObject.get("id").asString
        assertEquals(tripCompleted.get("id").asString, server.postedTo("/trip/$tripId/add_status/").single().get("type").asString)
        assertNull(Converters.fetchFirstTripFromDataBase(DbHelper(context)))
    }

    @Test
    fun stoppingWithAllStopsDoneCompletesAtOnceAndAFailedPostKeepsTheTrip() {
        actions().remove(3) // a task comes from the server as not completed
        // With the task gone, stops 1 to 3 are all completed, so stop completes without showing a
        // dialog.
        for (position in 1..3) setStatus(position, "COMPLETED")
        val activity = tripScreen()
        // The server is stopped after the screen has loaded, so the completion post fails. The
        // failure toast shows, and trip 1001 stays stored.
        server.stop()
        activity.findViewById<View>(R.id.startPauseContinue_btn).performClick()
        activity.findViewById<View>(R.id.stop_btn).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        waitFor("failure shown", 40) { ShadowToast.showedToast(context.getString(R.string.status_code_upload_failed)) }
        assertEquals(1001, Converters.fetchFirstTripFromDataBase(DbHelper(context))?.number)
    }

    @Test
    fun stopsOfOneTypeAreSelectedTogetherAndOpened() {
        val activity = tripScreen()
        val (first, second, collection, task) = fragments(activity, R.id.todo_fragment_container)
        val okHolder = activity.findViewById<View>(R.id.ok_selected_btn_holder)
        // A long press starts selection on a stop but not on the task. A stop of a different type
        // is refused with the types-differ toast and stays unselected.
        assertFalse(task.view!!.findViewById<View>(R.id.linear_layout).performLongClick())
        assertTrue(first.view!!.findViewById<View>(R.id.linear_layout).performLongClick())
        assertEquals(View.VISIBLE, okHolder.visibility)
        assertTrue(second.view!!.findViewById<View>(R.id.linear_layout).performLongClick())
        assertFalse(collection.view!!.findViewById<View>(R.id.linear_layout).performLongClick())
        assertEquals(context.getString(R.string.order_actions_types_differ), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, true, false), listOf(first, second, collection).map { it.isSelected })

        // OK starts the detail screen for a result, with the selected stops 1 and 2 under
        // tripActions, and hides the OK holder.
        activity.findViewById<View>(R.id.ok_selected_btn).performClick()
        val detail = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(OrderActionDetailActivity::class.java.name, detail.component?.className)
        val opened = detail.getParcelableArrayListExtra<TripAction>("tripActions")!!
        assertEquals(listOf(1, 2), opened.map { it.position })
        assertEquals(View.GONE, okHolder.visibility)
    }

    @Test
    fun deselectingTheLastStopEndsSelection() {
        val activity = tripScreen()
        val first = fragments(activity, R.id.todo_fragment_container)[0]
        // Unchecking the only selected stop's checkbox ends selection and hides the OK holder.
        first.view!!.findViewById<View>(R.id.linear_layout).performLongClick()
        first.view!!.findViewById<CheckBox>(R.id.selection_checkbox).performClick()
        assertFalse(first.isSelected)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ok_selected_btn_holder).visibility)
    }

    @Test
    fun aTapOpensAnOpenStopOrTaskAndTheTaskIsCompleted() {
        setStatus(3, "COMPLETED")
        val activity = tripScreen()
        val (stop, task) = fragments(activity, R.id.todo_fragment_container).let { it[0] to it[2] }
        // A tap on a past stop starts nothing, while a tap on open stop 1 opens its detail on that
        // stop alone.
        fragments(activity, R.id.past_fragment_container)[0].view!!.findViewById<View>(R.id.linear_layout).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        stop.view!!.findViewById<View>(R.id.linear_layout).performClick()
        val detail = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(1, detail.getParcelableArrayListExtra<TripAction>("tripActions")!!.single().position)

        task.view!!.findViewById<View>(R.id.forward_btn).performClick()
        val taskIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // The task screen shows the task's code and description. start_stop_btn first starts the
        // task and is relabelled stop. The second press finishes the screen, posts to the task's
        // add_status, and marks action 4 completed on the server and locally.
        val taskScreen = Robolectric.buildActivity(TaskDetailActivity::class.java, taskIntent).setup().get()
        assertEquals("FUEL", taskScreen.findViewById<TextView>(R.id.code_txt).text.toString())
        assertEquals("Refuel at the depot", taskScreen.findViewById<TextView>(R.id.description_txt).text.toString())
        val startStop = taskScreen.findViewById<Button>(R.id.start_stop_btn)
        startStop.performClick()
        assertEquals(context.getString(R.string.stop_txt), startStop.text.toString())
        startStop.performClick()
        assertTrue(taskScreen.isFinishing)
        val taskId = actions()[3].asJsonObject.getAsJsonObject("task").get("id").asString
        waitFor("status posted") { server.postedTo("/tripactiontask/$taskId/add_status/").isNotEmpty() }
        assertEquals("COMPLETED", actions()[3].asJsonObject.get("current_status").asString)
        val stored = Converters.fetchFirstTripFromDataBase(DbHelper(context))!!
        assertEquals(true, stored.actions.first { it.position == 4 }.completed)
    }

    @Test
    fun theUpdaterMergesModifiedActionsAndAMissingTripClosesTheScreen() {
        // The address object is kept so its name can be changed in the server data after openTrip
        // has stored the trip.
        val address = actions()[1].asJsonObject.getAsJsonObject("order_action").getAsJsonArray("addresses")[0].asJsonObject
        setStatus(3, "COMPLETED")
        val intent = openTrip()
        // The short sleep makes the new modified time later than the time openTrip ran.
        Thread.sleep(5)
        address.addProperty("name", "Slagerij Nieuw")
        actions()[1].asJsonObject.addProperty("modified", System.currentTimeMillis())

        // The screen is built by hand, not with tripScreen, so that its controller is at hand for
        // the pause and resume below.
        val controller = Robolectric.buildActivity(TripActivity::class.java, intent).setup()
        controllers.add(controller)
        val activity = controller.get()
        waitFor("update shown") {
            fragments(activity, R.id.todo_fragment_container).any { "Slagerij Nieuw" in texts(it.requireView()) }
        }
        val stored = Converters.fetchFirstTripFromDataBase(DbHelper(context))!!
        assertEquals("Slagerij Nieuw", stored.actions.first { it.position == 2 }.orderAction!!.addresses.single().name)
        assertEquals(4, stored.actions.size)
        // The balls follow the positions, whatever order the stored actions come back in.
        assertEquals(com.belratro.core.R.drawable.ball_green, ball(activity, 2))

        // With the trip removed from the server, pausing and resuming the screen leads to closing
        // it and wiping the stored trip.
        server.data.getAsJsonArray("trips").remove(0)
        controller.pause().resume()
        waitFor("screen closed", 40) { activity.isFinishing }
        assertNull(Converters.fetchFirstTripFromDataBase(DbHelper(context)))
    }

    @Test
    fun infoScreenReloadsStatusCodesAndPanicWipesAndRestarts() {
        val trip = tripScreen()
        trip.findViewById<View>(com.belratro.core.R.id.camera_btn).performClick()
        // The activity that the header's camera button starts is built as the info screen.
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(trip).nextStartedActivity).setup().get()
        val db = DbHelper(context)
        // One server status code is removed. Reloading drops the stored transport codes from three
        // to two, and the trip's four actions stay stored.
        server.data.getAsJsonArray("status_codes").remove(0)
        info.findViewById<View>(R.id.reload_statuscodes_btn).performClick()
        waitFor("codes reloaded") { StatusCodesUtil.getStatusCodesFromLocalDB(db, StatusCodeResource.TRANSPORT).size == 2 }
        assertEquals(4, Converters.fetchFirstTripFromDataBase(db)!!.actions.size)

        // Panic wipes the stored trip, restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and
        // finishes the info screen.
        info.findViewById<View>(R.id.panic_btn).performClick()
        assertNull(Converters.fetchFirstTripFromDataBase(db))
        val restart = shadowOf(info).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(info.isFinishing)
    }

    @Test
    fun theTopNotificationShowsAtTheTopOfTheTripScreen() {
        val activity = tripScreen()
        NotificationService.show(activity)
        waitFor("snackbar shown") { activity.findViewById<TextView>(MaterialR.id.snackbar_text) != null }
        val bar = activity.findViewById<TextView>(MaterialR.id.snackbar_text)
        assertEquals("SnackBar Message", bar.text.toString())
        var view: View = bar
        // Walks up the parents to the direct child of android.R.id.content, whose FrameLayout
        // params carry the snackbar's gravity.
        while ((view.parent as View).id != android.R.id.content) view = view.parent as View
        assertEquals(android.view.Gravity.TOP, (view.layoutParams as FrameLayout.LayoutParams).gravity)
    }
}
