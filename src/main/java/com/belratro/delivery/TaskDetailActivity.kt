/*
 * Shows one trip action's task and lets the driver start it and then complete it. The TripAction
 * comes from the launching intent. The first button press only marks the task as started. The
 * second press saves the action as completed in the local database and posts the "COMPLETED"
 * transport status for its task, if that code is found. It then closes the screen.
 */
package com.belratro.delivery

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil
import com.belratro.core.R as CoreR

class TaskDetailActivity : CameraAppCompatActivity() {

    private lateinit var backBtn: Button

    private lateinit var startStopBtn: Button

    private lateinit var descriptionTxt: TextView

    private lateinit var codeTxt: TextView

    /**
     * Required: the !! on the extras lookup throws when the "tripAction" parcelable is missing.
     */
    private lateinit var tripAction: TripAction

    private lateinit var sharedPref: SharedPreferences

    /**
     * Kept only in memory, so a recreated activity starts again from the not-started state.
     */
    private var started = false

    private lateinit var dbHelper: DbHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        dbHelper = DbHelper(this@TaskDetailActivity)
        // getting the data from the previous activity
        intent.extras.let {
            tripAction = it?.getParcelable("tripAction")!!
        }

        // Find the views
        backBtn = findViewById(R.id.back_btn)
        startStopBtn = findViewById(R.id.start_stop_btn)
        descriptionTxt = findViewById(R.id.description_txt)
        codeTxt = findViewById(R.id.code_txt)

        backBtn.setOnClickListener {
            finish()
        }

        //start or end a task
        startStopBtn.setOnClickListener {
            // Second press: complete the action.
            if(started){
                tripAction.completed = true
                dbHelper.run {
                    tripAction.updateInDB(dbHelper)
                }
                // sharedPref is assigned later in onCreate, before any click can run this
                // listener.
                var rootUrl = sharedPref.getString(getString(R.string.root_url), null)
                // The first status code whose code is exactly "COMPLETED" is used. When there is
                // none, nothing is sent, but the screen still closes.
                var statusCodeCompleted = StatusCodesUtil.getStatusCodesFromLocalDB(dbHelper, StatusCodeResource.TRANSPORT).find{
                    it.code == "COMPLETED"
                }
                if(statusCodeCompleted != null){
                    // For a task id of 7, the target is the root URL followed by
                    // /api/v1/transport/tripactiontask/7/.
                    StatusCodesUtil.sendSelectedStatusCode(this@TaskDetailActivity, statusCodeCompleted.id.toString(), "Task completed from delivery app", "$rootUrl/api/v1/transport/tripactiontask/${tripAction.task?.id}/")
                }
                finish()
            }else{
                // First press: only the state and the button label change.
                started = true
                startStopBtn.text = getString(R.string.stop_txt)
            }
        }

        window.statusBarColor = resources.getColor(R.color.white)
        // A light status bar flag gives dark icons, which stay visible on the white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        //connect to the shared preferences
        sharedPref = getSharedPreferences(getString(R.string.user_preferences), Context.MODE_PRIVATE)


        // call to populate the view with the task data
        populateLayout()
    }

    //populate the view with the task data of the trip action
    private fun populateLayout(){
        val task = tripAction.task

        // A null task or an empty description shows the placeholder text.
        if(task?.description.isNullOrEmpty()) descriptionTxt.text = getString(R.string.no_description)
        else descriptionTxt.text = task?.description
        // The task code appears in both the shared header title and the code field.
        findViewById<TextView>(CoreR.id.header_title).text = task?.code
        codeTxt.text = task?.code

    }
}
