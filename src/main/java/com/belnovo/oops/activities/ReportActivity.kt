/*
 * Opens a report form for a user passed in the intent and writes the report to the database on
 * send. onCreate closes the screen at once if the User parcelable is absent, so onClick can assume
 * selectedUser is set. On send, the report is filled from FirebaseManager's current user, the
 * selected user, a server time and the trimmed text, then stored, and the screen closes.
 */
package com.belnovo.oops.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Report
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.google.firebase.database.FirebaseDatabase

/**
 * Reports the user passed as USER_PROFILE. The report is kept at reports/<reported user id>, where
 * the admin's list reads it and the admin's delete removes it.
 */
class ReportActivity : AppCompatActivity(), View.OnClickListener {

    var selectedUser: User? = null
    var editContent: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        // Missing extras and a missing key both give null, which ends the activity below.
        selectedUser = intent?.extras?.getParcelable(IntentExtra.USER_PROFILE)
        if (selectedUser == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
            // The return keeps a finishing screen from wiring its listeners and views.
            return
        }

        findViewById<View>(R.id.report_back).setOnClickListener(this)
        findViewById<View>(R.id.report_send).setOnClickListener(this)
        findViewById<TextView>(R.id.report_title).text = selectedUser?.name
        editContent = findViewById(R.id.report_content)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.report_back -> onBackPressed()
            R.id.report_send -> {
                val report = Report()
                // With no FirebaseManager instance or no current user, the reporter id and name
                // are stored as empty strings rather than null.
                report.reporterID = FirebaseManager.instance?.getMyUserId() ?: ""
                report.reporterName = FirebaseManager.instance?.ME?.name ?: ""
                report.reporteeID = selectedUser!!.userId
                report.reporteeName = selectedUser!!.name
                report.time = Utils.getServerLongTime()
                report.content = editContent?.text.toString().trim()
                // setValue at reports/<reporteeID> replaces whatever is stored there. The toast
                // and finish follow at once, without waiting for the write to complete.
                FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_REPORTS + "/" + report.reporteeID).setValue(report.toMap())
                Toast.makeText(this, "Your report has been sent", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
