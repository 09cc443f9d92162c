/*
 * Shows one report about a user to an admin and lets the admin ban that user or delete the report.
 * onCreate reads a User and a Report from the launching intent's extras and closes at once if
 * either is missing. It then fills in the reason, the reporter's name and avatar through Utils,
 * and the reported user's name and photo. onClick handles the back, ban and delete views. Each
 * database action writes under the user's userId and then closes the screen without waiting for
 * the write to finish.
 */
package com.belnovo.oops.activities.admin

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Report
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.Utils
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase

class ReportViewActivity : AppCompatActivity(), View.OnClickListener {

    var report: Report? = null
    var user: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_reportview)
        if (intent != null) {
            val bundle = intent.getExtras()
            if (bundle != null) {
                user = bundle.getParcelable<User>(IntentExtra.USER_PROFILE)
                report = bundle.getParcelable<Report>(IntentExtra.REPORT_ITEM)
            }
        }

        // Everything below reads both objects, so the screen closes instead of showing partial
        // data, and the return keeps onCreate from reaching the view setup after finish().
        if (user == null || report == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val ivBack = findViewById<ImageView>(R.id.reportview_back)
        ivBack.setOnClickListener(this)

        val tvReason = findViewById<TextView>(R.id.reportview_reason)
        tvReason.text = report?.content

        val tvName = findViewById<TextView>(R.id.reportview_name)
        Utils.loadName(applicationContext, tvName, report?.reporterID!!, report?.reporterName!!)

        val tvTitle = findViewById<TextView>(R.id.reportview_title)
        tvTitle.text = user?.name
        val ivAvatar = findViewById<ImageView>(R.id.reportview_avatar)
        // A null or empty photoUrl shows the default drawable directly. Otherwise Glide loads the
        // URL and shows the same drawable if the load fails or the model is null.
        if (TextUtils.isEmpty(user?.photoUrl)) {
            ivAvatar.setImageResource(R.drawable.img_user)
        } else {
            Glide.with(applicationContext)
                    .load(user?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        }

        val reporterAvatar = findViewById<ImageView>(R.id.reportview_reporter_avatar)
        Utils.loadAvatar(applicationContext, reporterAvatar, report?.reporterID!!)

        val vBan = findViewById<View>(R.id.reportview_ban)
        vBan.setOnClickListener(this)

        val vDeletReport = findViewById<View>(R.id.reportview_delete)
        vDeletReport.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.reportview_back -> {
                onBackPressed()
            }
            R.id.reportview_ban -> {
                val database = FirebaseDatabase.getInstance()
                val databaseReference = database.getReference()
                // Sets the banned flag at TBL_USER/<userId>/USER_BANNED. finish() follows
                // immediately, so the screen closes whether or not the write succeeds.
                databaseReference.child(DBInfo.TBL_USER + "/" + user?.userId + "/" + DBInfo.USER_BANNED).setValue(true)
                finish()
            }
            R.id.reportview_delete -> {
                val database = FirebaseDatabase.getInstance()
                val databaseReference = database.getReference()
                // Removes the TBL_REPORTS child keyed by the reported user's id, which is one of
                // the children the list screen reads as a Report.
                databaseReference.child(DBInfo.TBL_REPORTS + "/" + user?.userId).removeValue()
                finish()
            }
        }
    }
}
