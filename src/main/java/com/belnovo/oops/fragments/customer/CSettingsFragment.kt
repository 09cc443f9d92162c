/*
 * Shows the customer settings screen and sends each tapped row to its action: opening the about,
 * privacy or terms screens, drafting a report email, showing a rating dialog, or logging out.
 * onCreateView sets up the rating library and registers the fragment as the click listener for all
 * six rows, so onClick receives every tap. Logging out asks for confirmation first, then signs out
 * of the social provider and Firebase and clears local login state. newInstance must be used to
 * create the fragment, because the logout path reads the Context it stores in the companion
 * object.
 */
package com.belnovo.oops.fragments.customer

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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserInfo
import com.google.firebase.database.FirebaseDatabase
import com.kobakei.ratethisapp.RateThisApp

/**
 * Settings Fragment
 */

class CSettingsFragment : BaseFragment(), View.OnClickListener {

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The layout is inflated without attaching it to the container. The cast to ViewGroup throws
     * if the inflater is null.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_customer_settings, container, false) as ViewGroup

        /**
         *  Click Listeners
         */
        val config = RateThisApp.Config(0, 1)
        // The rating library is configured here, before any tap can reach showRateDialog in
        // onClick.
        RateThisApp.init(config)
        val vRate = rootView.findViewById<View>(R.id.customer_settings_rate)
        vRate.setOnClickListener(this)
        val vReport = rootView.findViewById<View>(R.id.customer_settings_report)
        vReport.setOnClickListener(this)
        val vAbout = rootView.findViewById<View>(R.id.customer_settings_about)
        vAbout.setOnClickListener(this)
        val vPrivacy = rootView.findViewById<View>(R.id.customer_settings_privacy)
        vPrivacy.setOnClickListener(this)
        val vTerms = rootView.findViewById<View>(R.id.customer_settings_terms)
        vTerms.setOnClickListener(this)
        val vLogOut = rootView.findViewById<View>(R.id.customer_settings_logout)
        vLogOut.setOnClickListener(this)
        return rootView
    }

    /**
     * Dispatches on the view id. Only the six ids registered in onCreateView reach this method,
     * and any other id does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.customer_settings_about -> {
                val aboutIntent = Intent(activity, AboutActivity::class.java)
                startActivity(aboutIntent)
            }
            R.id.customer_settings_privacy -> {
                val privacyIntent = Intent(activity, PrivacyActivity::class.java)
                startActivity(privacyIntent)
            }
            R.id.customer_settings_terms -> {
                val termsIntent = Intent(activity, TermsActivity::class.java)
                startActivity(termsIntent)
            }
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps. Any exception,
            // such as having no app that handles the intent, is caught and the tap has no visible
            // effect.
            R.id.customer_settings_report -> try {
                val emailintent = Intent(Intent.ACTION_SENDTO)
                // The subject and body are passed through Uri.encode so that spaces, newlines and
                // the apostrophe do not break the query string of the mailto URI.
                val uriText = "mailto:" + "report@mail.example" + "?subject=" + Uri.encode("Oops Report a Problem") + "&body=" + Uri.encode("Oops is not working properly for me.\n" +
                        "Here is a brief description of what's going on:\n" +
                        "\n" +
                        "Sent from my Android")
                val uri = Uri.parse(uriText)
                emailintent.setData(uri)
                startActivity(emailintent)
            } catch (e: Exception) {
            }
            R.id.customer_settings_rate -> RateThisApp.showRateDialog(activity)
            R.id.customer_settings_logout -> actionLogOut()
        }
    }

    private fun actionLogOut() {
        // Nothing is signed out until the user confirms with the Yes button.
        AlertFactory.showAlertDone(activity, "Log out", "Are you sure you want to log out?", "Yes", "No", object : AlertFactoryClickListener {
            override fun onClickYes(dialog: AlertDialog) {
                dialog.dismiss()
                if (FirebaseAuth.getInstance() != null) {
                    val firebaseUser : FirebaseUser?= FirebaseAuth.getInstance().currentUser
                    // With no signed-in user, an empty list is used, so the size check below falls
                    // through to the Facebook logout.
                    var providerData : List<UserInfo>?=null
                    if(firebaseUser!=null){
                        providerData = firebaseUser.providerData
                    } else {
                        providerData = ArrayList<UserInfo>()
                    }
                    // Google sign-out is chosen only when there are at least two provider entries
                    // and one of the first two has the id google.com. In every other case,
                    // including a single entry, Facebook's LoginManager is logged out.
                    if(providerData!!.size>1){
                        if(TextUtils.equals(providerData[1]?.providerId, "google.com") || TextUtils.equals(providerData[0]?.providerId, "google.com")){
                            try {
                                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                                        .requestEmail()
                                        .build()
                                // Build a GoogleSignInClient with the options specified by gso.
                                val mGoogleSignInClient = GoogleSignIn.getClient(mContext!!, gso)
                                mGoogleSignInClient.signOut()
                            } catch (ex:Exception){
                                Log.e(TAG,"error "+ex.message)
                            }
                        } else {
                            LoginManager.getInstance().logOut()
                        }
                    } else {
                        LoginManager.getInstance().logOut()
                    }
                    // Delete the device token from database
                    FirebaseDatabase.getInstance().reference.child("/users/" + FirebaseManager.instance?.getMyUserId()  + "/deviceToken").setValue("")
                    FirebaseManager.instance?.clear()
                    FirebaseAuth.getInstance().signOut()
                    // The older Firebase client keeps its own authentication, which is dropped
                    // here separately from FirebaseAuth.
                    val ref = Firebase("https://app-db.example")
                    ref.unauth()
                    // These preference values are what mark the app as logged out with no user
                    // type the next time it checks.
                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                    PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
                    val loginintent = Intent(activity, WelcomeActivity::class.java)
                    startActivity(loginintent)
                    // Finishing the host activity removes it from the back stack, so pressing back
                    // from the welcome screen does not return to settings.
                    activity.finish()
                }
            }

            override fun onClickNo(dialog: AlertDialog) {
                dialog.dismiss()
            }

            override fun onClickDone(dialog: AlertDialog) {}
        })
    }

    companion object {

        /**
         * This is a static field shared by all instances. It holds whatever Context was last
         * passed to newInstance.
         */
        var mContext: Context? = null
        val TAG = CSettingsFragment::class.java.simpleName

        var FRAGMENT_TAG = "com_mobile_customer_settings_fragment_tag"
        /**
         * The context is stored before the fragment is created, so actionLogOut can build the
         * Google sign-in client later.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return CSettingsFragment()
        }
    }
}
