/*
 * Runs a single delivery trip on screen: it loads the first trip stored in the local database,
 * draws one progress dot per trip action, and shows one TripActionFragment per action, split into
 * a done list and a to-do list. onCreate copies login and trip data from the launch extras into
 * shared preferences, requires a stored token, wires the views, and registers two result launchers
 * that reload the trip from the database and rebuild the list when a detail screen returns.
 * BackgroundTripUpdater runs between onResume and onPause, and its callback swaps in a new trip
 * and redraws. Stopping the trip posts a completion status, then wipes the database and ends the
 * process.
 */
package com.belratro.delivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.delivery.fragments.TripActionFragment
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.models.Trip
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.models.TripActionType
import com.belratro.delivery.utils.BackgroundTripUpdater
import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.location.LocationForegroundService
import com.belratro.delivery.utils.tables.StatusCodeTable
import com.belratro.delivery.utils.tables.TripTable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.UUID
import kotlin.system.exitProcess
import org.json.JSONObject
import unnamed.ConfirmDialog

class TripActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the database, replaced whole by the updater callback, and
     * refreshed in place through fromDB when a detail screen returns.
     */
    private lateinit var trip: Trip
    private lateinit var pauseOverlay: FrameLayout
    private lateinit var okSelectedButton: FrameLayout
    private lateinit var ballsLayout: LinearLayout
    /**
     * Screen-only state: hasStarted flips to true on the first start click and stays there, while
     * isPaused toggles on every later click.
     */
    private var hasStarted = false
    private var isPaused = false
    private lateinit var stopBtn: Button
    private lateinit var startPauseContinueBtn: Button
    private lateinit var detailOrderActionActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var detailTaskActivityLauncher: ActivityResultLauncher<Intent>
    /**
     * True while multi-select mode is active; onSelect takes a different path depending on it.
     */
    private var isSelecting = false
    private lateinit var dbHelper: DbHelper
    /**
     * Tracks the fragments added by createAndShowFragments, so the OK button can collect selected
     * actions and onSelect can compare order action types.
     */
    private val fragments: ArrayList<TripActionFragment> = ArrayList()
    private lateinit var fragmentManager: FragmentManager
    private lateinit var backBtn: Button
    private lateinit var collapsePastTripActionsBtn: ImageView
    private lateinit var collapseTripInfoBtn: Button
    private lateinit var collapseTodoTripActionsBtn: ImageView
    private lateinit var pastScrollViewContainer: LinearLayout
    private lateinit var todoScrollViewContainer: LinearLayout
    private lateinit var notificationsBtn: Button
    private lateinit var backgroundTripUpdater: BackgroundTripUpdater
    private lateinit var sharedPref: SharedPreferences
    private lateinit var foregroundServiceIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip)
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        window.statusBarColor = this.resources.getColor(com.belratro.core.R.color.red_500)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // When extras are present, every listed key is overwritten, so a missing string extra is
        // stored as null and a missing boolean extra is stored as false.
        if (intent.extras != null) {
            sharedPref.edit {
                listOf(
                    R.string.saved_account_key,
                    R.string.saved_email_key,
                    R.string.saved_token_key,
                    R.string.saved_organisation_key,
                    R.string.json_trip_key
                ).forEach {
                    putString(getString(it), intent.getStringExtra(getString(it)))
                }
                listOf(
                    R.string.required_delivery_scan_key
                ).forEach {
                    putBoolean(getString(it), intent.getBooleanExtra(getString(it), false))
                }
                apply()
            }
        }
        // Without a token the login deep link opens and this activity finishes; the early return
        // leaves the lateinit fields unset, which onDestroy checks for.
        val tokenString = sharedPref.getString(getString(R.string.saved_token_key), null)
        if (tokenString.isNullOrEmpty()) {
            val deepLinkUri = Uri.parse("deliveryapp://login")
            startActivity(Intent(Intent.ACTION_VIEW, deepLinkUri))
            finish()
            return
        }
        pauseOverlay = findViewById(R.id.pauseOverlay)
        startPauseContinueBtn = findViewById(R.id.startPauseContinue_btn)
        stopBtn = findViewById(R.id.stop_btn)
        okSelectedButton = findViewById(R.id.ok_selected_btn_holder)
        fragmentManager = supportFragmentManager
        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            back()
        }
        collapsePastTripActionsBtn = findViewById(R.id.collapse_past_trip_actions_btn)
        collapseTodoTripActionsBtn = findViewById(R.id.collapse_todo_trip_actions_btn)
        pastScrollViewContainer = findViewById(R.id.past_scrollview_container)
        todoScrollViewContainer = findViewById(R.id.todo_scrollview_container)
        collapsePastTripActionsBtn.setOnClickListener {
            if (this.pastScrollViewContainer.visibility == View.VISIBLE) {
                this.pastScrollViewContainer.visibility = View.GONE
                collapsePastTripActionsBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.down)
            } else {
                this.pastScrollViewContainer.visibility = View.VISIBLE
                collapsePastTripActionsBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.up)
            }
        }
        collapseTodoTripActionsBtn.setOnClickListener {
            if (this.todoScrollViewContainer.visibility == View.VISIBLE) {
                this.todoScrollViewContainer.visibility = View.GONE
                collapseTodoTripActionsBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.down)
            } else {
                this.todoScrollViewContainer.visibility = View.VISIBLE
                collapseTodoTripActionsBtn.background =
                    AppCompatResources.getDrawable(this, com.belratro.core.R.drawable.up)
            }
        }
        // The shared header's camera button id is reused here as the notifications button, with a
        // wrench icon; its click opens InfoActivity.
        notificationsBtn = findViewById(com.belratro.core.R.id.camera_btn)
        notificationsBtn.visibility = View.VISIBLE
        notificationsBtn.setCompoundDrawablesWithIntrinsicBounds(
            com.belratro.core.R.drawable.wrench,
            0,
            0,
            0
        )
        ballsLayout = findViewById(R.id.balls_layout)

        // Http is initialised before any request, and dbHelper is created before the launchers and
        // the trip lookup that use it.
        Http.init(this)
        dbHelper = DbHelper(this)
        // Both launchers ignore the result code: any return reloads the trip from the database,
        // rebuilds the fragments and redraws the dots. They are registered in onCreate because the
        // Activity Result API requires registration before the activity is started.
        detailOrderActionActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            trip.fromDB(dbHelper)
            createAndShowFragments()
            updateProgress()
        }
        detailTaskActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            trip.fromDB(dbHelper)
            createAndShowFragments()
            updateProgress()
        }
        // With no stored trip, the trip table is cleared and the screen closes before any layout
        // is built.
        val localTrip = Converters.fetchFirstTripFromDataBase(dbHelper)
        if (localTrip == null) {
            clearTrips()
            finish()
            return
        } else {
            trip = localTrip
        }
        createLayoutAccordingToTrip()
        setButtonListeners()

        // The callback swaps in the updated trip, redraws the whole layout and reattaches the
        // button listeners, which capture the new trip.
        backgroundTripUpdater = BackgroundTripUpdater(this, trip, dbHelper, sharedPref) {
            trip = it
            createLayoutAccordingToTrip()
            setButtonListeners()
        }

        foregroundServiceIntent = Intent(this, LocationForegroundService::class.java)

        // The location service receives the trip as loaded here and runs until onDestroy stops it.
        foregroundServiceIntent.putExtra("trip", trip)
        ContextCompat.startForegroundService(this, foregroundServiceIntent)
    }

    /**
     * Pausing the activity stops background updates; onResume rebuilds the layout and starts them
     * again.
     */
    override fun onPause() {
        super.onPause()
        backgroundTripUpdater.stop()
    }

    override fun onResume() {
        super.onResume()
        createLayoutAccordingToTrip()
        backgroundTripUpdater.start()
    }

    private fun setButtonListeners() {
        // The first click starts the trip: it enables stop, hides the overlay and turns the status
        // bar green. Later clicks toggle the pause. For example, click two shows the overlay with
        // a red bar and the continue label, and click three hides it again with the pause label.
        startPauseContinueBtn.setOnClickListener {
            if (!hasStarted) {
                hasStarted = true
                stopBtn.setEnabled(true)
                startPauseContinueBtn.setText(R.string.pause_txt)
                pauseOverlay.visibility = View.GONE
                window.statusBarColor = resources.getColor(com.belratro.core.R.color.green_400)
            } else if (hasStarted) {
                isPaused = !isPaused
                if (pauseOverlay.visibility == View.GONE) {
                    pauseOverlay.visibility = View.VISIBLE
                    window.statusBarColor = resources.getColor(com.belratro.core.R.color.red_500)
                } else {
                    pauseOverlay.visibility = View.GONE
                    window.statusBarColor = resources.getColor(com.belratro.core.R.color.green_400)
                }
                startPauseContinueBtn.setText(if (isPaused) R.string.continue_txt else R.string.pause_txt)
            }
        }
        // Selected actions are gathered in the order of the fragments list and sent to one detail
        // screen. Selection mode then ends; the fragments are rebuilt when that screen returns.
        okSelectedButton.findViewById<FloatingActionButton>(R.id.ok_selected_btn)
            .setOnClickListener {
                launchOrderActionDetailActivity(
                    ArrayList(fragments.filter { it.isSelected }.map { it.tripAction })
                )
                stopSelecting()
            }
        stopBtn.setOnClickListener {
            // An action whose completed is null also counts as unfinished, so the confirmation
            // dialog appears before completeTrip.
            if (trip.actions.any {(it.completed != true)}) {
                ConfirmDialog(
                    this,
                    getString(R.string.not_all_stops_completed),
                    getString(R.string.planner_will_be_notified),
                    getString(R.string.yes_stop_trip),
                    { completeTrip() }
                ).show()
            } else {
                completeTrip()
            }

        }
        notificationsBtn.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }
    }

    override fun onDestroy() {
        // onCreate may finish early, before these are set up
        if (::dbHelper.isInitialized) {
            dbHelper.close()
        }
        if (::foregroundServiceIntent.isInitialized) {
            stopService(foregroundServiceIntent)
        }
        super.onDestroy()
    }

    private fun startSelecting() {
        isSelecting = true
        okSelectedButton.visibility = View.VISIBLE
    }

    private fun stopSelecting() {
        isSelecting = false
        okSelectedButton.visibility = View.GONE
    }

    /**
     * On yes, super.onBackPressed is called directly, because this class's own onBackPressed would
     * open the dialog again.
     */
    fun back() {
        AlertDialog.Builder(this)
            .setMessage(getString(com.belratro.core.R.string.confirm_close_msg_delivery))
            .setPositiveButton(getString(com.belratro.core.R.string.yes)) { _, _ ->
                this.setResult(Activity.RESULT_CANCELED, intent);
                super.onBackPressed()
            }
            .setNegativeButton(getString(com.belratro.core.R.string.no)) { _, _ ->
            }
            .show()
    }

    /**
     * Routes the system back action through the same confirmation as the header back button.
     */
    override fun onBackPressed() {
        back()
    }

    /**
     * The result is handled by detailOrderActionActivityLauncher, which reloads and redraws the
     * trip.
     */
    private fun launchOrderActionDetailActivity(tripActions: ArrayList<TripAction>) {
        val intent = Intent(this, OrderActionDetailActivity::class.java)
        intent.putExtra("tripActions", tripActions)
        detailOrderActionActivityLauncher.launch(intent)
    }

    private fun launchTaskDetailActivity(tripAction: TripAction) {
        val intent = Intent(this, TaskDetailActivity::class.java)
        intent.putExtra("tripAction", tripAction)
        detailTaskActivityLauncher.launch(intent)
    }

    /**
     * Runs from onCreate, onResume and the updater callback. Each run refills the info card and
     * header, attaches a new toggle listener to the header info button, and rebuilds the dots and
     * fragments. The stops count covers all actions, completed or not.
     */
    private fun createLayoutAccordingToTrip() {
        val tripInfoCard = findViewById<InfoCard>(R.id.trip_info_card)
        tripInfoCard.setValues(
            mapOf(
                Pair(
                    "Trip nummer",
                    StringUtils.formatNumber(this, trip.number)
                ),
                Pair("Trip datum", SimpleDateFormat("dd/M/yyyy").format(trip.date)),
                Pair("Stops", StringUtils.formatNumber(this, trip.actions.size))
            )
        )
        val tripHeaderTitle: TextView = findViewById(com.belratro.core.R.id.header_title)
        val str = getString(R.string.trip_page_header)
        // The trip_page_header resource is used as a format template, filled with the trip number.
        tripHeaderTitle.text = String.format(str, trip.number)
        collapseTripInfoBtn = findViewById(com.belratro.core.R.id.header_info_btn)
        collapseTripInfoBtn.visibility = View.VISIBLE
        collapseTripInfoBtn.setOnClickListener {
            if (tripInfoCard.visibility == View.GONE) {
                tripInfoCard.visibility = View.VISIBLE
            } else {
                tripInfoCard.visibility = View.GONE
            }
        }
        updateProgress()
        createAndShowFragments()
    }

    /**
     * Draws one dot per action in ascending position order: green when completed without missing
     * items, red when completed with something missing, and grey when not completed or completed
     * is null.
     */
    private fun updateProgress() {
        ballsLayout.removeAllViews()
        for (action in trip.actions.sortedBy { it.position }) {
            val ball = ImageView(this)
            if (action.completed == true) {
                if (action.completedWithoutMissing()) {
                    ball.setImageResource(com.belratro.core.R.drawable.ball_green)
                } else {
                    ball.setImageResource(com.belratro.core.R.drawable.ball_red)
                }
            } else {
                ball.setImageResource(com.belratro.core.R.drawable.ball_grey)
            }

            // The 10 of left padding is raw pixels, while the size is 10dp. The size is converted
            // with rounding, so density 2.0 gives 10*2+0.5=20.5, which becomes 20px, and density
            // 1.5 gives 15.5, which becomes 15px.
            val padLeft = 10
            ball.setPadding(padLeft, 0, 0, 0)
            val paramSize = 10
            val params = ViewGroup.LayoutParams(
                (paramSize * resources.displayMetrics.density + 0.5f).toInt(),
                (paramSize * resources.displayMetrics.density + 0.5f).toInt(),
            );
            ball.layoutParams = params;
            ballsLayout.addView(ball)
        }
    }

    private fun createAndShowFragments() {
        // Each existing fragment is removed in its own transaction, and the tracking list is
        // cleared, before fresh fragments are added.
        for (f in fragmentManager.fragments) {
            fragmentManager.beginTransaction().remove(f).commit()
            fragments.clear()
        }
        // Actions are sorted by descending position and then walked by reversed index, so
        // fragments are added in ascending position order. For positions 3,2,1, index 2 (position
        // 1) is added first with bundle index 3, and index 0 (position 3) is added last with
        // bundle index 1.
        val actions = trip.actions.sortedByDescending { it.position }

        for (index in actions.indices.reversed()) {
            val newFragment = TripActionFragment(
                onClick = { fragment: TripActionFragment ->
                    if (fragment.tripAction.completed != true) {
                        if (fragment.tripAction.type?.string == TripActionType.Stop().string) {
                            launchOrderActionDetailActivity(arrayListOf(fragment.tripAction))
                        } else if (fragment.tripAction.type?.string == TripActionType.Task().string) {
                            launchTaskDetailActivity(fragment.tripAction)
                        }
                    }
                },
                onSelect = select@{ fragment: TripActionFragment ->
                    if (isSelecting) {
                        if (fragment.tripAction.type?.string == "task"
                            || (fragment.tripAction.completed == true)
                        ) {
                            return@select false
                        }
                        // only order actions of the same type can be selected together
                        if (!fragments.any {
                                ((it.tripAction.orderAction?.type?.string
                                        != fragment.tripAction.orderAction?.type?.string)
                                        && (it.isSelected))
                            }) {
                            fragment.select()
                            return@select true
                        }
                        Toast.makeText(
                            this,
                            getString(R.string.order_actions_types_differ),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@select false
                    } else {
                        if (fragment.tripAction.type?.string == "task"
                            || (fragment.tripAction.completed == true)
                        ) {
                            return@select false
                        }
                    }
                    startSelecting()
                    fragment.select()
                    return@select true
                },
                onDeselect = { fragment: TripActionFragment ->
                    fragment.deselect()
                    if (!fragments.any { it.isSelected }) {
                        stopSelecting()
                    }
                }
            )

            // Each fragment gets its action and a numeric index through its arguments bundle, not
            // through constructor parameters.
            val bundle = Bundle()
            val tripAction = actions[index]
            bundle.putParcelable("tripAction", tripAction)
            bundle.putInt("index", index + 1)

            newFragment.arguments = bundle
            val transaction = this.supportFragmentManager.beginTransaction()
            fragments.add(newFragment)
            // Completed actions go to the past container and all others to the to-do container;
            // each add is committed in its own transaction.
            if (tripAction.completed == true) {
                transaction.add(R.id.past_fragment_container, newFragment)
            } else {
                transaction.add(R.id.todo_fragment_container, newFragment)

            }
            transaction.commit()
        }


    }

    /**
     * Clears only the trip table, unlike the full clearDB used after a successful completion.
     */
    private fun clearTrips() {
        val table = TripTable()
        dbHelper.clearSingleDB(table)
    }

    /**
     * Sends a completion status for the trip. On success the whole database is cleared and the
     * process exits; on failure a toast is shown and the trip stays open.
     */
    internal fun completeTrip() {
        val table = StatusCodeTable()
        // This looks up the trip resource's stored status code whose code is COMPLETED, to send
        // its id as the status type.
        val cursor = dbHelper.readDBTable(
            table,
            arrayOf("_id", table.COLUMN_NAME_CODE),
            "${table.COLUMN_NAME_CODE} = 'COMPLETED' AND ${table.COLUMN_NAME_RESOURCE} = ?",
            arrayOf(StatusCodeResource.TRIP.toString()),
            null
        )
        // Stays null when no matching status row exists. Android's JSONObject.put with a null
        // value then leaves the type key out of the request.
        var code : StatusCode? = null
        if (cursor.moveToNext()) {
            val codeString =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CODE))
            code = StatusCode.Empty(codeString, StatusCodeResource.TRIP)
            // The _id column is parsed as a UUID, so a value that is not in UUID form makes
            // UUID.fromString throw.
            val codeId = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow("_id")))
            code.id = codeId
        }
        cursor.close()
        val params = JSONObject()
        params.put("type", code?.id)
        params.put("description", getString(R.string.trip_done))
        // The status is posted to the trip's url with add_status/ appended. exitProcess ends the
        // process at once, so lifecycle callbacks such as onDestroy do not run after it.
        Http.makeApiPOSTRequest(this, "${trip.url}add_status/", params, {
            dbHelper.clearDB()
            exitProcess(0)
        }, {
            Toast.makeText(this, getString(R.string.status_code_upload_failed), Toast.LENGTH_SHORT)
                .show()
        })
    }
}
