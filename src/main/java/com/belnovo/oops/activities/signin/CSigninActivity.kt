/*
 * Runs the sign-in screen, where email/password, Facebook and Google sign-in each end in a
 * Firebase Authentication call while a progress HUD is shown. Button taps reach the per-provider
 * methods through onClick. Facebook and Google results return through onActivityResult, which
 * passes Google accounts to firebaseAuthWithGoogle and forwards the rest to the Facebook callback
 * manager. A successful Google credential sign-in builds a User and hands it to socialSignin,
 * which reads that user's record once. The callbacks share state through the activity's fields:
 * the HUD, the Google flags and stored ConnectionResult, and signInStatus.
 */
package com.belnovo.oops.activities.signin

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.firebase.client.AuthData
import com.firebase.client.Firebase
import com.firebase.client.FirebaseError
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.plus.Plus
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ProviderQueryResult
import com.google.firebase.database.FirebaseDatabase
import com.belbezo.android.ProgressHUD

import java.io.IOException

/**
 * Serves as the click listener for the buttons wired in onCreate and as the callback target of the
 * GoogleApiClient built there. onConnected starts the OAuth-token path, and onConnectionFailed
 * stores the failure for resolveSignInError.
 */
class CSigninActivity : AppCompatActivity(), View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
     * differ from one another. Any other code goes only to the Facebook callback manager.
     */
    val REQUEST_SIGNUP = 1011
    val REQUEST_FORGOTPASSWORD = 1002
    val RC_GOOGLE_LOGIN = 1003
    /**
     * Log tag used by every Log call in this class.
     */
    val TAG = "CSigninActivity"

    /**
     * HUD currently on screen, or null when none is shown. showProgressHUD dismisses any earlier
     * one before replacing it, so only one is tracked at a time.
     */
    var mProgressDialog: ProgressHUD? = null

    // Firebase instance variables
    var mAuth: FirebaseAuth? = null
    /**
     * Created in onCreate, added in onStart and removed in onStop, so it only observes auth
     * changes while the activity is visible.
     */
    var mAuthListener: FirebaseAuth.AuthStateListener? = null

    //Facebook login
    var mFacebookCallbackManager: CallbackManager? = null
    /**
     * LoginButton that loginFacebook clicks in code. Its callback is registered in onCreate and
     * receives its results through mFacebookCallbackManager.
     */
    var mFacebookButton: LoginButton? = null

    //Google login
    var mGoogleConnectionResult: ConnectionResult? = null
    /**
     * True while a Google resolution or recovery activity is pending. It stops onConnectionFailed
     * and the token task from launching a second one.
     */
    var mGoogleIntentInProgress: Boolean = false
    /**
     * Set by loginGooglePlus so that a connection failure arriving afterwards is resolved at once.
     * It is cleared when the token task finishes or when a Google result is not RESULT_OK.
     */
    var mGoogleLoginClicked: Boolean = false

    /**
     * Custom Facebook button. It is enabled again after a Facebook cancel or error, or after a
     * failed provider lookup.
     */
    var vFacebook: View? = null

    /**
     * Read by loginWithPassword. invalidEmail and warningEmail clear both fields, while
     * warningPassword clears only the password.
     */
    var editEmail: EditText? = null
    var editPassword: EditText? = null

    /**
     * Starts as Success in onCreate. It becomes Ready after a Facebook cancel or error, after a
     * Google credential sign-in completes, and after a failed provider lookup.
     */
    var signInStatus: SignInStatus? = null

    enum class SignInStatus {
        Connecting,
        Ready,
        Success
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)

        val vLogin:View = findViewById(R.id.signin_btn_letgo)
        vLogin.setOnClickListener(this)
        vFacebook = findViewById(R.id.signin_btn_facebook)
        vFacebook?.setOnClickListener(this)
        val vGoogle = findViewById<View>(R.id.signin_btn_google)
        vGoogle.setOnClickListener(this)
        val vSignup = findViewById<View>(R.id.signin_btn_signup)
        vSignup.setOnClickListener(this)
        val tvForgot = findViewById<TextView>(R.id.signin_btn_forgot)
        tvForgot.setOnClickListener(this)

        // Cast by inference to EditText. Missing views leave these null, which makes
        // loginWithPassword return early.
        editEmail = findViewById(R.id.signin_edit_email)
        editPassword = findViewById(R.id.signin_edit_password)

        signInStatus = SignInStatus.Success

        // The manager only learns Facebook results when onActivityResult forwards them, so that
        // forwarding must stay in place.
        mFacebookCallbackManager = CallbackManager.Factory.create()
        mFacebookButton = findViewById<View>(R.id.signin_fb_button) as LoginButton
        mFacebookButton?.setReadPermissions("email", "public_profile")
        // On success the access token goes to handleFacebookAccessToken. Cancel and error both log
        // out of Facebook, reset the status and re-enable the button, so the next attempt starts
        // fresh.
        mFacebookButton?.registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.e(TAG, "Facebook is allow to login")
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Log.d(TAG, "facebook:onCancel");
                LoginManager.getInstance().logOut()
                signInStatus = SignInStatus.Ready
                vFacebook?.isEnabled = true
            }

            override fun onError(error: FacebookException) {
                Log.d(TAG, "facebook:onError", error);
                LoginManager.getInstance().logOut()
                signInStatus = SignInStatus.Ready
                vFacebook?.isEnabled = true
            }
        })

        //Build GoogleApiClient with the Google Sign-In API and the above options.
        val gso =  GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()

        // The client calls back into this activity for both connection success and failure. It is
        // built here but not connected here.
        val googleApiClient:GoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build()

        // Stored on the shared FirebaseManager so that loginGooglePlus, the token task,
        // resolveSignInError and logOut all reach the same client.
        FirebaseManager.instance?.googleApiClient = googleApiClient

        mAuth = FirebaseAuth.getInstance()
        // onStart dereferences this with !!, which relies on onCreate having run first.
        mAuthListener = CSigninAuthListener(this)
    }

    override fun onStart() {
        super.onStart()
        mAuth?.addAuthStateListener(mAuthListener!!)
    }

    override fun onStop() {
        super.onStop()
        if (mAuthListener != null) {
            mAuth?.removeAuthStateListener(mAuthListener!!)
        }
    }

    override fun onDestroy() {
        // Dismisses the HUD before super.onDestroy, while the activity's window still exists.
        hideProgressHUD()
        super.onDestroy()
    }

    /**
     * Replaces the default back behaviour: it opens WelcomeActivity and finishes this screen
     * instead of just popping it.
     */
    override fun onBackPressed() {
        val intent = Intent(this, WelcomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.signin_btn_letgo -> {
                loginWithPassword()
            }
            R.id.signin_btn_facebook -> {
                loginFacebook()
            }
            R.id.signin_btn_google -> {
                loginGooglePlus()
            }
            R.id.signin_btn_forgot -> {
                val intent = Intent(this, ForgotpasswordActivity::class.java)
                startActivityForResult(intent, REQUEST_FORGOTPASSWORD)
            }
            R.id.signin_btn_signup -> {
                val intent = Intent(this, SignupActivity::class.java)
                // Signup is told the email login status and opened for a result. A RESULT_OK from
                // it leads to CustomerActivity in onActivityResult.
                intent.putExtra(IntentExtra.KEY_USERLOGIN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                startActivityForResult(intent, REQUEST_SIGNUP)
            }
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Failures that arrive while a resolution is already running are ignored, so only one
        // resolution activity is shown at a time.
        if (!mGoogleIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the user clicks
            // 'sign-in'.
            mGoogleConnectionResult = connectionResult

            if (mGoogleLoginClicked) {
                // The user has already clicked 'sign-in' so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError()
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // Each successful connection starts the OAuth-token path, which shows the HUD and runs a
        // background task.
        getGoogleOAuthTokenAndLogin()
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * Branch order matters because two branches return early. A successful Google account or a
     * non-OK forgot-password result still falls through to the Facebook forwarding at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_SIGNUP) {
            if (resultCode == Activity.RESULT_OK) {
                // Signup successful
                val newIntent = Intent(this, CustomerActivity::class.java)
                startActivity(newIntent)
                finish()
            }
        } else if(requestCode == RC_GOOGLE_LOGIN) {
            // A cancelled or failed sign-in clears both flags and returns before the Facebook
            // forwarding below.
            if (resultCode != Activity.RESULT_OK) {
                mGoogleLoginClicked = false
                mGoogleIntentInProgress = false
                Toast.makeText(this, "Google login failed", Toast.LENGTH_SHORT).show()
                return
            }

            // When the result is not a success, nothing is shown and only the in-progress flag is
            // cleared. On success the account is assumed non-null through !!.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result.isSuccess) {
                // Get account information
                val acct = result.signInAccount

                firebaseAuthWithGoogle(acct!!)
            }
            mGoogleIntentInProgress = false
        } else if(requestCode == REQUEST_FORGOTPASSWORD) {
            // A successful reset keeps the user here. Any other result, such as backing out with
            // RESULT_CANCELED, opens signup for a result instead.
            if (resultCode == Activity.RESULT_OK) {
                return
            }

            val newIntent = Intent(this, SignupActivity::class.java)
            newIntent.putExtra(IntentExtra.KEY_USERLOGIN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
            startActivityForResult(newIntent, REQUEST_SIGNUP)
        }

        // Reached for signup results, successful Google results, non-OK forgot-password results
        // and every other request code. This is where the LoginButton's own result arrives.
        mFacebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. On failure the HUD is
     * hidden and the error logged. On success the HUD stays up while socialSignin looks the user
     * up.
     */
    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        showProgressHUD("")
        val credential:AuthCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth?.signInWithCredential(credential)
                ?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                signInStatus = SignInStatus.Ready
                Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful())

                if (!task.isSuccessful()) {
                    hideProgressHUD()
                    Log.w(TAG, "signInWithCredential", task.getException())
                } else {
                    var me = User()
                    me.userId = task.result!!.user.uid
                    // Missing or empty names are replaced. For example, a null givenName and a
                    // familyName of Smith give firstName "Unknown" and lastName "Smith".
                    if (TextUtils.isEmpty(acct.givenName)) {
                        me.firstName = "Unknown"
                    } else {
                        me.firstName = acct.givenName!!
                    }
                    if (TextUtils.isEmpty(acct.familyName)) {
                        me.lastName = ""
                    } else {
                        me.lastName = acct.familyName!!
                    }
                    // The !! requires the Firebase user to have an email. A missing photo URL
                    // becomes an empty string.
                    me.userEmail = task.result!!.user.email!!
                    me.photoUrl = task.result!!.user.photoUrl?.toString() ?: ""
                    me.facebookId = task.result!!.user.uid
                    me.userType = UserType.USER_CUSTOMER
                    socialSignin(me, PrefUtils.STATUS_LOGGED_IN_GOOGLE)
                }
            }
        })
    }

    /**
     * Derives a name from the older Firebase AuthData. Facebook, Google and Twitter use
     * providerData["displayName"], and the String cast throws if that entry is absent. Anonymous
     * and password logins use the uid, and other providers leave the name null.
     */
    fun setAuthenticatedUser(authData: AuthData?) {
        if (authData != null) {
            var name: String? = null
            /* Get username from authData */
            if (authData.getProvider() == "facebook" || authData.getProvider() == "google" || authData.getProvider() == "twitter") {
                name = authData.providerData["displayName"] as String
            } else if (authData.getProvider() == "anonymous" || authData.getProvider() == "password") {
                name = authData.uid
            }
        }
    }

    /* A helper method to resolve the current ConnectionResult error. */
    private fun resolveSignInError() {
        // Only resolvable failures launch an activity. Others do nothing and leave
        // mGoogleLoginClicked set. The !! relies on onConnectionFailed having stored the result
        // just before the call.
        if (mGoogleConnectionResult!!.hasResolution()) {
            try {
                // The flag is set before launching so that onConnectionFailed calls during the
                // resolution are ignored. The resolution's result returns as RC_GOOGLE_LOGIN.
                mGoogleIntentInProgress = true
                mGoogleConnectionResult?.startResolutionForResult(this, RC_GOOGLE_LOGIN)
            } catch (e: IntentSender.SendIntentException) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mGoogleIntentInProgress = false
                FirebaseManager.instance?.googleApiClient?.connect()
            }

        }
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in an AsyncTask's doInBackground. onPostExecute
     * then uses the token on the main thread. The HUD shown here is hidden on every path except a
     * successful token, where AuthResultHandler hides it.
     */
    private fun getGoogleOAuthTokenAndLogin() {
        showProgressHUD("")
        val task:AsyncTask<Void, Void, String> = object : AsyncTask<Void, Void, String>() {
            // Written on the background thread and read in onPostExecute. It stays null when no
            // error occurred or when a recovery intent was launched.
            internal var errorMessage: String? = null

            override fun onPreExecute() {
                super.onPreExecute()
            }

            @SuppressLint("MissingPermission")
            override fun doInBackground(vararg params: Void): String? {
                var token: String? = null

                try {
                    // GoogleAuthUtil expects the scope as "oauth2:" followed by the scope URL.
                    val scope = String.format("oauth2:%s", "https://www.googleapis.com/auth/plus.login")
                    // We can retrieve the token to check via
                    // tokeninfo or to pass to a service-side
                    // application.
                    if (ActivityCompat.checkSelfPermission(this@CSigninActivity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        // The token is only requested when GET_ACCOUNTS is granted. Otherwise
                        // token stays null and no error message is set, so onPostExecute hides the
                        // HUD silently.
                        token = GoogleAuthUtil.getToken(this@CSigninActivity, Plus.AccountApi.getAccountName(FirebaseManager.instance?.googleApiClient), scope)
                    }
                } catch (transientEx: IOException) {
                    // Network or server error, try later
                    errorMessage = "Network error: " + transientEx.message
                } catch (e: UserRecoverableAuthException) {
                    // Recover (with e.getIntent())
                    if (!mGoogleIntentInProgress) {
                        // Only one recovery activity is launched. Its result arrives as
                        // RC_GOOGLE_LOGIN, and the token for this run stays null.
                        mGoogleIntentInProgress = true
                        val recover = e.intent
                        startActivityForResult(recover, RC_GOOGLE_LOGIN)
                    }
                } catch (authEx: GoogleAuthException) {
                    // The call is not ever expected to succeed
                    // assuming you have already verified that
                    // Google Play services is installed.
                    errorMessage = "Error authenticating with Google: " + authEx.message
                }

                return token
            }

            override fun onPostExecute(token: String?) {
                // Cleared on every outcome, so a later connection failure no longer triggers
                // resolution unless the user taps Google again.
                mGoogleLoginClicked = false
                // A token signs in through the older Firebase client. Without one (an error, a
                // recovery intent launched, or GET_ACCOUNTS not granted) the HUD is hidden and
                // any error is shown.
                if (token != null) {
                    // Successfully retrieved a token, let's log into Firebase
                    FirebaseManager.instance?.firebaseRef?.authWithOAuthToken("google", token, AuthResultHandler("google"))
                } else {
                    // Error retrieving token.
                    hideProgressHUD()
                    if (errorMessage != null) {
                        Toast.makeText(this@CSigninActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }

        task.execute()
    }

    /**
     * Inner class so that it can hide this activity's HUD. Both outcomes hide it, but only success
     * goes further, passing authData to setAuthenticatedUser. Errors end silently.
     */
    inner class AuthResultHandler(val provider:String) : Firebase.AuthResultHandler {
        override fun onAuthenticated(authData: AuthData) {
            hideProgressHUD()
            Log.i(TAG, provider + " auth successful")
            setAuthenticatedUser(authData)
        }

        override fun onAuthenticationError(firebaseError: FirebaseError) {
            hideProgressHUD()
        }
    }

    /**
     * Shows a dismissable dialog, then clears both fields and returns focus to email so the user
     * types the address again.
     */
    internal fun invalidEmail() {
        hideKeyboard()
        val warningDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage("Please type valid email")
                .setPositiveButton("Ok", WarningDialogClickListener)
                .create()
        warningDialog.show()

        editEmail?.setText("")
        editPassword?.setText("")
        editEmail?.requestFocus()
    }

    fun loginGooglePlus() {
        // Set before the sign-in intent starts, so that onConnectionFailed resolves at once if the
        // client fails while the user is signing in.
        mGoogleLoginClicked = true

        val signInIntent:Intent = Auth.GoogleSignInApi.getSignInIntent(FirebaseManager.instance?.googleApiClient)
        startActivityForResult(signInIntent, RC_GOOGLE_LOGIN)
    }

    /**
     * "Sign up" opens signup for a result with the email login status, just as the signup button
     * does. "Not now" goes to WarningEmailDialogListener.
     */
    fun warningEmail() {
        hideKeyboard()
        val warningDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage(getString(R.string.error_email))
                .setNegativeButton("Not now", WarningEmailDialogListener())
                .setPositiveButton("Sign up", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val newIntent = Intent(this@CSigninActivity, SignupActivity::class.java)
                        newIntent.putExtra(IntentExtra.KEY_USERLOGIN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                        startActivityForResult(newIntent, REQUEST_SIGNUP)
                    }
                })
                .create()
        warningDialog.show()

        editEmail?.setText("")
        editPassword?.setText("")
        editEmail?.requestFocus()
    }
    /**
     * Unlike the email warnings, this keeps the email and clears only the password.
     */
    fun warningPassword() {
        hideKeyboard()
        AlertFactory.showAlert(this, getString(R.string.error_title), getString(R.string.error_password))

        editPassword?.setText("")
        editPassword?.requestFocus()
    }

    /**
     * Checks run in a fixed order: empty email, email format, then empty password. The first
     * failure shows its alert and stops. Only valid input reaches Firebase, and the result goes to
     * LoginCompleteListener with the HUD still showing.
     */
    fun loginWithPassword() {
        if(editEmail == null || editPassword == null)
            return

        val emailStr = editEmail?.text.toString()
        val pwdStr = editPassword?.text.toString()

        if(TextUtils.isEmpty(emailStr)) {
            hideKeyboard()
            AlertFactory.showAlert(this, getString(R.string.error_title), getString(R.string.error_empty_email))
            editEmail?.requestFocus()
            return
        }

        if(!Utils.isValidEmail(emailStr)) {
            invalidEmail()
            return
        }

        if(TextUtils.isEmpty(pwdStr)) {
            hideKeyboard()
            AlertFactory.showAlert(this, getString(R.string.error_title), getString(R.string.error_empty_enter_pwd))
            editPassword?.requestFocus()
            return
        }

        hideKeyboard()
        showProgressHUD("")
        // The !! throws if mAuth is null. mAuth is assigned in onCreate before any click can
        // arrive.
        mAuth?.signInWithEmailAndPassword(emailStr, pwdStr)!!
                .addOnCompleteListener(this, LoginCompleteListener(this))
    }

    /**
     * Ends every session this screen can open. It signs out of Google, logs out of Facebook,
     * disconnects the shared client, clears FirebaseManager, and signs out of both Firebase
     * clients. The logged-out preferences are written last.
     */
    internal fun logOut() {
        try {
            val gso =  GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build()
            val gClient = GoogleSignIn.getClient(this, gso)
            gClient.signOut()
        } catch(ex:Exception) {
            Log.e(TAG, "error " + ex.message);
        }

        LoginManager.getInstance().logOut()

        FirebaseManager.instance?.googleApiClient?.disconnect()

        FirebaseManager.instance?.clear()

        FirebaseAuth.getInstance().signOut()
        val firebase = Firebase("https://sample-project.example")
        firebase.unauth()

        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
    }

    /**
     * Turns the Facebook access token into a Firebase credential. The HUD stays up until
     * FacebookAccessTokenListener, which also receives the token, handles the result.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        showProgressHUD("")

        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth?.signInWithCredential(credential)!!
                .addOnCompleteListener(this, FacebookAccessTokenListener(this, token))
    }

    fun loginFacebook() {
        // Logs out first so the LoginButton click starts a new login rather than acting on an
        // existing Facebook session.
        LoginManager.getInstance().logOut()
        mFacebookButton?.performClick()
    }

    /**
     * Asks Firebase which providers are registered for the email and reports them in an alert. On
     * failure it resets the Facebook button and stores the logged-out state and both provider
     * flags as false.
     */
    fun handleFetchProvider(email:String) {
        showProgressHUD("")
        mAuth?.fetchProvidersForEmail(email)
                ?.addOnCompleteListener(this, object : OnCompleteListener<ProviderQueryResult> {
                    override fun onComplete(task: Task<ProviderQueryResult>) {
                        hideProgressHUD()
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException())
                            signInStatus = SignInStatus.Ready
                            vFacebook?.isEnabled = true
                            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_FACEBOOK_ON, false)
                            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_GOOGLE_ON, false)
                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)

                            val result = task.exception is FirebaseAuthInvalidCredentialsException
                        } else {
                            val result:ProviderQueryResult? = task.result
                            if(result != null) {
                                val providers = result?.providers
                                if(providers != null) {
                                    var provider = ""
                                    // Each provider adds one line, matched by substring in list
                                    // order. For example, ["google.com", "password"] gives
                                    // "\nGoogle account\nEmail account", and anything that is
                                    // neither Google nor Facebook counts as email.
                                    for(i in 0 until providers.size) {
                                        if(providers.get(i).contains("google")) {
                                            provider += "\nGoogle account"
                                        } else if (providers.get(i).contains("facebook")) {
                                            provider += "\nFacebook account"
                                        } else {
                                            provider += "\nEmail account"
                                        }
                                    }
                                    AlertFactory.showAlert(this@CSigninActivity, "Warning", "You have already registered account(s):" + provider )
                                }
                            }
                        }
                    }
                })


    }

    /*
        Hide Keyboard from window
     */
    fun hideKeyboard() {
        // Uses the focused view's window token. With nothing focused there is no token, so the
        // keyboard is left as it is.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Writes the user record and the email entry in a single multi-path updateChildren call, so
     * both are applied together.
     */
    fun socialSignUp(user:User, socialType:Int) {
        //Sign up user login info
        val userUpdates = HashMap<String, Any>()
        // For a userId of u1, the keys become "/" + User.TABLE_NAME + "/u1" and "/" +
        // DBInfo.TBL_EMAIL + "/u1/" + DBInfo.TBL_EMAIL.
        userUpdates["/" + User.TABLE_NAME + "/" + user.userId] = user.toMap()
        userUpdates["/" + DBInfo.TBL_EMAIL + "/" + user.userId + "/"
                + DBInfo.TBL_EMAIL] = user.userEmail

        val database = FirebaseDatabase.getInstance()
        // The write is not awaited. The preferences and FirebaseManager.ME are set right away,
        // whatever its result.
        database.reference.updateChildren(userUpdates)

        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_CUSTOMER)
        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, socialType)
        FirebaseManager.instance?.ME = user

        // Not cancelable, so Ok is the only way out. It opens CustomerActivity and finishes this
        // screen.
        val alertDialog = AlertDialog.Builder(this)
        alertDialog
                .setMessage("You have successfully logged in")
                .setPositiveButton("Ok", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog:DialogInterface, whichButton:Int) {
                        val mainIntent = Intent(this@CSigninActivity, CustomerActivity::class.java)
                        startActivity(mainIntent)
                        finish()
                    }
                })
                .setCancelable(false)
                .create().show()
    }

    /**
     * Reads the node at DBInfo.TBL_USER/userId once, without keeping the listener.
     * SocialSigninListener receives the snapshot together with the built user and the login
     * status.
     */
    fun socialSignin(user:User, socialType:Int) {
        val database = FirebaseDatabase.getInstance()
        val query = database.reference.child(DBInfo.TBL_USER + "/" + user.userId)
        query.addListenerForSingleValueEvent(SocialSigninListener(this, user, socialType))
    }

    fun showProgressHUD(text:String) {
        // Any earlier HUD is dismissed before a new one is shown, so repeated calls never stack
        // dialogs.
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog?.show()
    }

    fun hideProgressHUD() {
        // Nulling the field makes repeated calls harmless, for example from both an auth callback
        // and onDestroy.
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }
}
