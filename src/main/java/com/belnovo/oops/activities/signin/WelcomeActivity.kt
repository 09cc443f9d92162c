/*
 * Decides where a user goes from the welcome screen: a signed-in user is sent to the screen for
 * their role, and anyone else picks rider or customer. An auth state listener, added in onStart
 * and removed in onStop, reacts to the current Firebase user. For a signed-in user it stores the
 * user, token and database reference in the shared FirebaseManager, reads that user's record from
 * the user table once, and opens the rider, admin or customer activity based on the record's
 * userType. A missing record, a banned user, an unknown type or a cancelled read all lead to
 * logOut, which signs out of every provider and resets the stored login status and user type.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.activities.TutorialActivity
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.facebook.login.LoginManager
import com.firebase.client.Firebase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD

class WelcomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate, so onStart and onStop can rely on it being set once the activity is
     * created.
     */
    var mAuth: FirebaseAuth? = null
    /**
     * Built in onCreate but only attached while the activity is started, so routing never happens
     * while the screen is stopped.
     */
    var mAuthListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Holds the one spinner on screen; it is null whenever no spinner is shown.
     */
    var mProgressDialog: ProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        val welcomeRider = findViewById<TextView>(R.id.welcomeRider)
        welcomeRider.setOnClickListener(this)
        val welcomeCustomer = findViewById<TextView>(R.id.welcomeCustomer)
        welcomeCustomer.setOnClickListener(this)

        mAuth = FirebaseAuth.getInstance()
        // Firebase calls this listener once when it is added and again on every sign-in or
        // sign-out. That includes the signOut inside logOut, which then arrives here with no user
        // and only hides the spinner.
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            hideProgressHUD()
            // Without a network the user simply stays on the welcome screen; nothing is read and
            // nobody is signed out.
            if (!Utils.isNetworkAvailable(this@WelcomeActivity)) {
                return@AuthStateListener
            }
            val user = firebaseAuth.currentUser
            if (user != null) {
                FirebaseManager.instance?.firebaseAuth = firebaseAuth
                // Forces a fresh token and stores it asynchronously, so authToken may still be
                // unset when the user record read below finishes.
                firebaseAuth.currentUser!!.getToken(true).addOnSuccessListener { getTokenResult -> FirebaseManager.instance?.authToken = getTokenResult.token }

                if (!user.isEmailVerified) {
                }
                FirebaseManager.instance?.currentUser = user
                // Publishes the root reference so other screens can reach the database through
                // FirebaseManager after this one finishes.
                FirebaseManager.instance?.dataBaseRef = FirebaseDatabase.getInstance().reference
                showProgressHUD("")
                // The path takes the form TBL_USER + "/" + uid, so each account reads only its own
                // record.
                val query =
                    FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER + "/" + user.uid)
                // A single-value read fetches the record once and does not keep listening for
                // later changes to it.
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        hideProgressHUD()
                        // An authenticated account with no record in the user table cannot be
                        // routed to any role, so it is signed out.
                        if (!dataSnapshot!!.exists()) {
                            logOut()
                            PrefUtils.getInstance()?.putInt(
                                PrefUtils.PREF_USER_LOGGED_IN,
                                PrefUtils.STATUS_LOGGED_OUT
                            )
                        } else {
                            FirebaseManager.instance?.ME = dataSnapshot.getValue(User::class.java)!!
                            if (FirebaseManager.instance?.ME != null) {
                                // The elvis default treats a missing banned flag as not banned.
                                if (FirebaseManager.instance?.ME?.banned ?: false) {
                                    AlertFactory.showAlert(
                                        this@WelcomeActivity,
                                        "Error",
                                        "You are banned by admin user. Please contact support team"
                                    )
                                    logOut()
                                } else if (TextUtils.equals(
                                        FirebaseManager.instance?.ME?.userType,
                                        UserType.USER_RIDER
                                    )
                                ) {
                                    // The role is saved in preferences before launching, and
                                    // finish() takes the welcome screen off the back stack so Back
                                    // does not return here.
                                    PrefUtils.getInstance()?.putString(
                                        PrefUtils.PREF_USER_TYPE,
                                        UserType.USER_RIDER
                                    )
                                    val mainIntent =
                                        Intent(this@WelcomeActivity, RiderActivity::class.java)
                                    startActivity(mainIntent)
                                    finish()
                                } else if (TextUtils.equals(
                                        FirebaseManager.instance?.ME?.userType,
                                        UserType.USER_ADMIN
                                    )
                                ) {
                                    PrefUtils.getInstance()?.putString(
                                        PrefUtils.PREF_USER_TYPE,
                                        UserType.USER_ADMIN
                                    )
                                    val mainIntent =
                                        Intent(this@WelcomeActivity, AdminActivity::class.java)
                                    startActivity(mainIntent)
                                    finish()
                                } else if (TextUtils.equals(
                                        FirebaseManager.instance?.ME?.userType,
                                        UserType.USER_CUSTOMER
                                    )
                                ) {
                                    PrefUtils.getInstance()?.putString(
                                        PrefUtils.PREF_USER_TYPE,
                                        UserType.USER_CUSTOMER
                                    )
                                    val mainIntent = Intent(
                                        this@WelcomeActivity,
                                         CustomerActivity::class.java
                                    )
                                    startActivity(mainIntent)
                                    finish()
                                } else {
                                    logOut()
                                    PrefUtils.getInstance()?.putInt(
                                        PrefUtils.PREF_USER_LOGGED_IN,
                                        PrefUtils.STATUS_LOGGED_OUT
                                    )
                                }
                            } else {
                                logOut()
                                PrefUtils.getInstance()?.putInt(
                                    PrefUtils.PREF_USER_LOGGED_IN,
                                    PrefUtils.STATUS_LOGGED_OUT
                                )
                            }
                        }
                    }

                    // A failed or denied read cannot confirm the user's role, so it is handled
                    // like a missing record.
                    override fun onCancelled(databaseError: DatabaseError?) {
                        hideProgressHUD()
                        logOut()
                        PrefUtils.getInstance()?.putInt(
                            PrefUtils.PREF_USER_LOGGED_IN,
                            PrefUtils.STATUS_LOGGED_OUT
                        )
                    }
                })
            } else {
                hideProgressHUD()
            }

        }
    }

    /**
     * Adding the listener here makes Firebase fire it right away, which starts the check for an
     * existing session each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        if (mAuth != null) {
            mAuth!!.addAuthStateListener(mAuthListener!!)
        }
    }

    /**
     * Removing the listener stops routing callbacks from starting activities while this screen is
     * in the background.
     */
    override fun onStop() {
        super.onStop()
        if (mAuthListener != null && mAuth != null) {
            mAuth!!.removeAuthStateListener(mAuthListener!!)
        }
    }

    /**
     * Dismissing the spinner before destruction keeps its dialog window from outliving the
     * activity.
     */
    override fun onDestroy() {
        hideProgressHUD()
        super.onDestroy()
    }

    /**
     * Chosen when no session routed the user elsewhere. It records the chosen role in
     * UserType.userType and opens either the tutorial or that role's sign-in screen.
     */
    override fun onClick(view: View?) {
        val switchID = view?.id
        // A tutorial preference that was never stored reads as true, so a first-time user sees the
        // tutorial.
        val isTutorial =
            PrefUtils.getInstance()?.getBoolean(PrefUtils.PREF_TUTORIAL_ON, true)!!
        when (switchID) {
            R.id.welcomeRider -> {
                // Kept in a shared field so the screens that follow know which role was picked.
                UserType.userType = UserType.USER_RIDER
                if (isTutorial) {
                    val intent = Intent(this@WelcomeActivity, TutorialActivity::class.java)
                    // The CUSTOMER extra tells the tutorial which role it is for: false here for a
                    // rider, true below for a customer.
                    intent.putExtra(IntentExtra.CUSTOMER, false)
                    startActivity(intent)
                } else {
                    val signInIntent = Intent(this@WelcomeActivity, RSigninActivity::class.java)
                    startActivity(signInIntent)
                }
                finish()
            }
            R.id.welcomeCustomer -> {
                UserType.userType = UserType.USER_CUSTOMER
                if (isTutorial) {
                    val intent = Intent(this@WelcomeActivity, TutorialActivity::class.java)
                    intent.putExtra(IntentExtra.CUSTOMER, true)
                    startActivity(intent)
                } else {
                    val signInIntent = Intent(this@WelcomeActivity, CSigninActivity::class.java)
                    startActivity(signInIntent)
                }
                finish()
            }
        }
    }

    /**
     * Signs out of Google, Facebook, Firebase Auth and the legacy Firebase client, then clears
     * shared state and preferences so the next launch starts logged out.
     */
    fun logOut() {
        // The Google sign-out is wrapped so that any exception it throws still lets the remaining
        // sign-outs and the preference reset run.
        try {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()

            // Build a GoogleSignInClient with the options specified by gso.
            val googleSignInClient = GoogleSignIn.getClient(this, gso)
            googleSignInClient.signOut()
        } catch (e: Exception) {
        }
        LoginManager.getInstance().logOut()
        if (FirebaseManager.instance != null) {
            if (FirebaseManager.instance!!.googleApiClient != null) {
                FirebaseManager.instance!!.googleApiClient!!.disconnect()
            }
        }
        // Clearing FirebaseManager drops the cached user, token and profile so no later screen
        // sees stale data.
        FirebaseManager.instance?.clear()
        // This fires the auth listener again with a null user, which only hides the spinner.
        FirebaseAuth.getInstance().signOut()
        val firebase = Firebase("https://your-project-id.firebaseio.com")
        firebase.unauth()

        PrefUtils.getInstance()?.putInt(
            PrefUtils.PREF_USER_LOGGED_IN,
            PrefUtils.STATUS_LOGGED_OUT
        )
        // Resetting the stored role to USER_EMPTY means no role screen is chosen from preferences
        // after sign-out.
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
    }

    /**
     * Any spinner already shown is dismissed first, so at most one is tracked in mProgressDialog
     * at a time.
     */
    fun showProgressHUD(text: String) {
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }

        mProgressDialog = ProgressHUD.show(this, text, true)
        if (mProgressDialog != null) {
            mProgressDialog!!.show()

        }
    }

    /**
     * Setting the field to null makes repeated calls harmless; the listener, the read callbacks
     * and onDestroy may each call this in turn.
     */
    fun hideProgressHUD() {
        if (mProgressDialog != null) {
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }
            mProgressDialog = null
        }
    }
}
