/*
 * Shows the info screen, which has three actions wired to buttons. Back closes the screen. Panic
 * clears the local database and restarts MainActivity as a fresh task. Reload asks StatusCodesUtil
 * to fetch status codes again, using this screen's preferences and database helper.
 */
package com.belratro.delivery

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.StatusCodesUtil

class InfoActivity : AppCompatActivity() {

    private lateinit var backBtn: Button
    private lateinit var panicBtn: Button
    private lateinit var reloadStatusBtn: Button
    private lateinit var colorIndicator: ImageView
    private lateinit var dbHelper: DbHelper
    private lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        dbHelper = DbHelper(this)
        // This preference file is separate from the credentials file MainActivity uses and is the
        // one passed to StatusCodesUtil.
        sharedPref = getSharedPreferences(getString(R.string.preference_file_name), Context.MODE_PRIVATE)

        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            finish()
        }

        // A light status bar flag makes the system draw dark icons on the DeepCerulean bar.
        val statusBarColor = resources.getColor(R.color.DeepCerulean)
        window.setStatusBarColor(statusBarColor)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The header view id comes from the core module's resources, not this app's.
        val headerTitle = findViewById<TextView>(com.belratro.core.R.id.header_title)
        headerTitle.text = getString(R.string.notifications)

        panicBtn = findViewById(R.id.panic_btn)
        // The three intent flags clear the whole task stack, so MainActivity starts over and runs
        // its trip lookup again against the emptied database.
        panicBtn.setOnClickListener {
            val dbHelper = DbHelper(this)
            dbHelper.clearDB()
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }

        reloadStatusBtn = findViewById(R.id.reload_statuscodes_btn)
        // Uses the dbHelper field created in onCreate, not the local one in the panic handler.
        reloadStatusBtn.setOnClickListener {
            StatusCodesUtil.reloadStatusCodes(this, sharedPref, dbHelper)
        }
    }
}
