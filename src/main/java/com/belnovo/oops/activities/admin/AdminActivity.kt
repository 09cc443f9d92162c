/*
 * Serves as the admin home screen: onCreate routes taps on six views to onClick, which opens a
 * list or settings activity for each section or starts log-out. Log-out goes through a
 * confirmation dialog. On Yes it clears the shared FirebaseManager, signs out of both Firebase
 * clients and returns to WelcomeActivity. Back handling uses backPressed and backPressedTime, so a
 * second Back press within three seconds is needed to leave.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.firebase.client.Firebase
import com.google.firebase.auth.FirebaseAuth

class AdminActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Counts Back presses for the double-press exit; it is reset to 0 whenever a press comes more
     * than 3000 ms after backPressedTime.
     */
    var backPressed : Int = 0
    /**
     * Time in milliseconds of the press that opened the current three-second window; it stays 0
     * until the first Back press.
     */
    var backPressedTime : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin)

        val vSettings = findViewById<View>(R.id.admin_settings)
        // The activity itself is the listener for every tile, and onClick tells them apart by view
        // id.
        vSettings.setOnClickListener(this)

        val vCustomers = findViewById<View>(R.id.admin_customers)
        vCustomers.setOnClickListener(this)

        val vRiders = findViewById<View>(R.id.admin_riders)
        vRiders.setOnClickListener(this)

        val vReported = findViewById<View>(R.id.admin_report)
        vReported.setOnClickListener(this)

        val vApplicants = findViewById<View>(R.id.admin_applicants)
        vApplicants.setOnClickListener(this)

        val vLogout = findViewById<View>(R.id.admin_logout)
        vLogout.setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        // A null view or an id not listed here matches no branch, so the tap does nothing.
        when (view?.id) {
            R.id.admin_settings    -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                startActivity(settingsIntent)
            }
            R.id.admin_customers   -> {
                val customerIntent = Intent(this, CustomerListActivity::class.java)
                startActivity(customerIntent)
            }
            R.id.admin_riders      -> {
                val riderIntent = Intent(this, RiderListActivity::class.java)
                startActivity(riderIntent)
            }
            R.id.admin_report      -> {
                val reportIntent = Intent(this, ReportedListActivity::class.java)
                startActivity(reportIntent)
            }
            R.id.admin_applicants  -> {
                val applicantIntent = Intent(this, ApplicantListActivity::class.java)
                startActivity(applicantIntent)
            }
            R.id.admin_logout      -> logOut()
        }
    }

    override fun onBackPressed() {
        backPressed += 1

        if(backPressed == 1) {
            Toast.makeText(this, "Touch again to close app", Toast.LENGTH_SHORT).show();
        }

        // Example: backPressedTime starts at 0, so a first press at t=10000 gives 10000 > 3000 and
        // opens a window at 10000. A press at t=11500 gives 1500, so it falls through to
        // super.onBackPressed and closes the activity.
        if (System.currentTimeMillis() - backPressedTime > 3000) {
            backPressed = 0;
            backPressedTime = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();
        }

    }

    private fun logOut() {
        AlertFactory.showAlertDone(this, "Log out", "Are you sure you want to log out?", "Yes", "No",
                object: AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                        // Shared state is cleared first, before either sign-out; a null instance
                        // is skipped by the safe call.
                        FirebaseManager.instance?.clear()

                        val mAuth = FirebaseAuth.getInstance()
                        mAuth.signOut()

                        // Sign-out covers two separate clients: FirebaseAuth above and this
                        // Firebase reference, which is unauthenticated on its own.
                        val rootRef = Firebase("https://rider-app-db.example")
                        rootRef.unauth()

                        val loginintent = Intent(this@AdminActivity, WelcomeActivity::class.java)
                        startActivity(loginintent)
                        // finish() removes the admin screen from the back stack, so Back from
                        // WelcomeActivity cannot return to it.
                        finish()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }

                    override fun onClickDone(dialog: AlertDialog) {

                    }
                })
    }

}
