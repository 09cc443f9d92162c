/*
 * Shows the rider's settings screen and turns each of its six rows into an action: a rating
 * dialog, a prefilled problem-report email, three informational screens, or logout. onCreateView
 * inflates the layout, sets up the rating library and registers the fragment as the click listener
 * for every row, so onClick picks the action by the tapped view's id. Logout asks for
 * confirmation, then signs out of the social provider, blanks the stored device token, resets
 * local session state and swaps the activity for the welcome screen. The progress HUD methods keep
 * at most one dialog open and close it when the view is destroyed.
 */
package com.belnovo.oops.fragments.rider

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belnovo.oops.R
import com.belnovo.oops.activities.settings.AboutActivity
import com.belnovo.oops.activities.settings.PrivacyActivity
import com.belnovo.oops.activities.settings.TermsActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.facebook.login.LoginManager
import com.firebase.client.Firebase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.kobakei.ratethisapp.RateThisApp
import com.belbezo.android.ProgressHUD

class RSettingsFragment : BaseFragment(), View.OnClickListener {

    companion object {
        val TAG = RSettingsFragment::class.java.simpleName
        val FRAGMENT_TAG = "com_mobile_rider_settings_fragment_tag"
        /**
         * Shared by every instance through the companion and set only by newInstance, so it holds
         * whichever context was passed last; the Google sign-out in logout reads it.
         */
        var mContext: Context? = null
        /**
         * The logout path reads the context stored here, so fragments built with the plain
         * constructor leave it unset.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return RSettingsFragment()
        }
    }

    /**
     * Points to the HUD on screen, or is null when none is showing.
     */
    var mProgressDialog: ProgressHUD? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_rider_settings, container, false) as ViewGroup
        // Configures the rating library here so it is ready before the rate row can call
        // showRateDialog.
        val config = RateThisApp.Config(0, 1)
        RateThisApp.init(config)
        // All six rows share this fragment as listener and are told apart in onClick by view id.
        rootView.findViewById<View>(R.id.rider_settings_rate).setOnClickListener(this)
        rootView.findViewById<View>(R.id.rider_settings_report).setOnClickListener(this)
        rootView.findViewById<View>(R.id.rider_settings_about).setOnClickListener(this)
        rootView.findViewById<View>(R.id.rider_settings_privacy).setOnClickListener(this)
        rootView.findViewById<View>(R.id.rider_settings_terms).setOnClickListener(this)
        rootView.findViewById<View>(R.id.rider_settings_logout).setOnClickListener(this)
        return rootView
    }

    override fun onDestroyView() {
        // Dismissing here keeps the HUD from outliving the fragment's view.
        hideProgressHUD()
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rider_settings_rate -> {
                RateThisApp.showRateDialog(activity)
            }
            R.id.rider_settings_report -> {
                try {
                    val emailintent = Intent(Intent.ACTION_SENDTO)
                    // Subject and body go through Uri.encode so their spaces and newlines survive
                    // as query values; ACTION_SENDTO with a mailto URI is answered by email apps,
                    // and a failure to start one is caught, leaving the tap with no effect.
                    val uriText = "mailto:" + "support@app.example" +
                            "?subject=" + Uri.encode("Oops Report a Problem") +
                            "&body=" + Uri.encode("" + "Oops is not working properly for me." +
                            "\nHere is a brief description of what's going on:" +
                            "\n\nSent from my Android")
                    val uri = Uri.parse(uriText)
                    emailintent.data = uri
                    startActivity(emailintent)
                } catch (ex: Exception) {
                }
            }
            R.id.rider_settings_about -> {
                val aboutIntent = Intent(activity, AboutActivity::class.java)
                startActivity(aboutIntent)
            }
            R.id.rider_settings_privacy -> {
                val privacyIntent = Intent(activity, PrivacyActivity::class.java)
                startActivity(privacyIntent)
            }
            R.id.rider_settings_terms -> {
                val termsIntent = Intent(activity, TermsActivity::class.java)
                startActivity(termsIntent)
            }
            R.id.rider_settings_logout -> {
                actionLogOut()
            }
        }
    }

    private fun actionLogOut() {
        // Only the Yes button goes on to sign out; No just closes the dialog.
        AlertFactory.showAlertDone(activity, "Log out", "Are you sure you want to log out?",
                "Yes", "No", object : AlertFactoryClickListener {
            override fun onClickYes(myDialog: AlertDialog) {
                myDialog.dismiss()
                if (FirebaseAuth.getInstance() == null) return
                val auth = FirebaseAuth.getInstance()
                val curUser = auth.currentUser
                // With no signed-in user the list is empty, so the size check fails and the
                // Facebook logout runs.
                val userInfoList = curUser?.providerData ?: ArrayList()
                // Sign out of Google when it is one of the linked providers, otherwise of Facebook
                if (userInfoList.size > 1)
                    // Only the first two provider entries are checked: a two-entry list with
                    // "google.com" at either index signs out of Google, while a one-entry list or
                    // any other pair logs out of Facebook.
                    if (TextUtils.equals(userInfoList[1].providerId, "google.com") || TextUtils.equals(userInfoList[0].providerId, "google.com")) {
                        try {
                            val gOptions: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID")
                                    .requestEmail()
                                    .build()
                            val gClient: GoogleSignInClient = GoogleSignIn.getClient(mContext!!, gOptions)
                            gClient.signOut()
                        } catch (ex: Exception) {
                            Log.e(TAG, "error " + ex.message)
                        }
                    } else
                        LoginManager.getInstance().logOut()
                else
                    LoginManager.getInstance().logOut()
                // Runs before FirebaseManager is cleared and auth is signed out, while the user id
                // used to build the path can still be read.
                FirebaseDatabase.getInstance().reference.child("/users/" + FirebaseManager.instance?.getMyUserId() + "/deviceToken").setValue("")
                FirebaseManager.instance?.clear()
                FirebaseAuth.getInstance().signOut()
                // The older Firebase client keeps its own session, so it is unauthenticated
                // separately.
                val firebase = Firebase("https://app-database.example")
                firebase.unauth()
                // These two preferences record the logged-out state so later reads of them see no
                // user and no user type.
                PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
                val loginintent = Intent(this@RSettingsFragment.activity, WelcomeActivity::class.java)
                this@RSettingsFragment.startActivity(loginintent)
                // Finishing the host activity keeps Back from returning to settings after logout.
                this@RSettingsFragment.activity.finish()
            }

            // This dialog has no Done action, so the callback is left empty.
            override fun onClickDone(myDialog: AlertDialog) {}

            override fun onClickNo(myDialog: AlertDialog) {
                myDialog.dismiss()
            }
        })
    }

    fun showProgressHUD(sTitle: String) {
        // The old dialog is dismissed before the field is replaced, so it is not left on screen
        // with no reference to close it.
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog = ProgressHUD.show(activity, sTitle, true)
        mProgressDialog?.show()
    }

    fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            // Clearing the field makes a second hide call do nothing.
            mProgressDialog = null
        }
    }
}
