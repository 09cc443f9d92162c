/*
 * Runs a sign-in screen that offers email and password, Facebook and Google login, each ending in
 * a Firebase Auth sign-in. Email and password go to LoginWithPasswordListener and Facebook tokens
 * go to FacebookSignInListener. The Google sign-in intent result goes through
 * firebaseAuthWithGoogle, which builds a User and hands it to socialSignin. From there,
 * SocialSigninValueListener reads that user's database record. A second Google path, onConnected
 * to getGoogleOAuthTokenAndLogin, fetches an OAuth token and authenticates the legacy Firebase
 * client through AuthResultHandler. All async paths share one ProgressHUD, the Google flags and
 * signInStatus, and results from other screens all come back through onActivityResult.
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
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.rider.ProofRegisterActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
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
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.plus.Plus
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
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
 * Acts as its own click listener and as the GoogleApiClient connection callback, so button taps
 * and Google connection events both land in methods of this class.
 */
class RSigninActivity : AppCompatActivity(), View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    val TAG = "RSigninActivity"
    /**
     * These four request codes must stay distinct because onActivityResult tells results apart by
     * code alone. RC_GOOGLE_LOGIN is shared by the sign-in intent, connection resolutions and the
     * recoverable-token intent.
     */
    val REQUEST_SIGNUP = 1011
    val REQUEST_FORGOTPASSWORD = 1012
    val RC_GOOGLE_LOGIN = 1013
    val REQUEST_SIGNUP_DRIVER = 1014
    var editEmail: EditText? = null
    var editPassword: EditText? = null

    var mFacebookButton: LoginButton? = null
    var vFacebook: View? = null
    var mFacebookCallbackManager: CallbackManager? = null
    /**
     * Starts as Success in onCreate and is set to Ready after a Facebook cancel or error, after
     * any Google credential completion, and after a failed provider lookup.
     */
    var signInStatus: SignInStatus? = null
    //Google+SignIn

    var mGoogleConnectionResult: ConnectionResult? = null

    /**
     * True while a resolution or recovery intent started by this activity is pending. It keeps
     * onConnectionFailed and the token task from launching a second intent on top of it.
     */
    var mGoogleIntentInProgress: Boolean = false
    /**
     * Set only by loginGooglePlus. While it is true, onConnectionFailed resolves errors itself. It
     * is cleared by a non-OK Google result and after every token fetch.
     */
    var mGoogleLoginClicked: Boolean = false
    var mAuth: FirebaseAuth? = null
    var mAuthListener: FirebaseAuth.AuthStateListener? = null

    /**
     * Holds at most one HUD, because showProgressHUD dismisses any previous one before storing the
     * new one.
     */
    var mProgressDialog: ProgressHUD? = null

    enum class SignInStatus {
        Connecting, Ready, Success
    }

    /**
     * Wires the five buttons, registers the Facebook callback and builds the GoogleApiClient. The
     * client is stored in the FirebaseManager singleton so loginGooglePlus, the token task and
     * logOut can reach it later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        val vLogin = findViewById<View>(R.id.signin_btn_letgo)
        vLogin.setOnClickListener(this)
        // Kept as a field because the Facebook callbacks and handleFetchProvider re-enable this
        // view after a failed attempt.
        vFacebook = findViewById(R.id.signin_btn_facebook)
        vFacebook?.setOnClickListener(this)
        val vGoogle = findViewById<View>(R.id.signin_btn_google)
        vGoogle.setOnClickListener(this)
        val vSignup = findViewById<View>(R.id.signin_btn_signup)
        vSignup.setOnClickListener(this)
        val tvForgot = findViewById<TextView>(R.id.signin_btn_forgot)
        tvForgot.setOnClickListener(this)

        editEmail = findViewById(R.id.signin_edit_email)
        editPassword = findViewById(R.id.signin_edit_password)

        signInStatus = SignInStatus.Success
        mFacebookCallbackManager = CallbackManager.Factory.create()
        mFacebookButton = findViewById(R.id.signin_fb_button)
        // Facebook login asks only for the email and public_profile read permissions.
        mFacebookButton?.setReadPermissions("email", "public_profile")

        // loginFacebook triggers this button with performClick. Its results arrive here only
        // because onActivityResult forwards every result to mFacebookCallbackManager.
        mFacebookButton?.registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginRes: LoginResult) {
                Log.e(TAG, "Facebook is allow to login")
                handleFacebookAccessToken(loginRes.accessToken)
            }

            override fun onCancel() {
                Log.d(TAG, "facebook:onCancel")
                // Logging out of Facebook on cancel or error drops any half-finished session, so
                // the next tap starts a fresh login. Resetting status and re-enabling the button
                // then lets the user retry.
                LoginManager.getInstance().logOut()
                signInStatus = SignInStatus.Ready
                vFacebook?.isEnabled = true
            }

            override fun onError(error: FacebookException) {
                Log.d(TAG, "facebook:onError", error)
                LoginManager.getInstance().logOut()
                signInStatus = SignInStatus.Ready
                vFacebook?.isEnabled = true
            }
        })

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()

        val googleApiClient: GoogleApiClient

        // Connection callbacks and failures both come back to this activity. The Plus API is added
        // because the token task reads the account name through Plus.AccountApi.
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build()

        // If FirebaseManager.instance is null, the null-safe calls elsewhere that use this client
        // do nothing.
        FirebaseManager.instance?.googleApiClient = googleApiClient

        mAuth = FirebaseAuth.getInstance()
        // The listener only logs whether a Firebase user is signed in. It does not navigate or
        // change any state.
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val currentUser = firebaseAuth.currentUser
            if (currentUser != null) {
                Log.d(TAG, "onAuthStateChanged:signed_in:" + currentUser.uid)
            } else {
                Log.d(TAG, "onAuthStateChanged:signed_out")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with removal in onStop, so the listener is active only while
        // the activity is started. The listener is non-null because onCreate sets it.
        mAuth?.addAuthStateListener(mAuthListener!!)
    }

    override fun onStop() {
        super.onStop()
        if (mAuthListener != null) {
            mAuth?.removeAuthStateListener(mAuthListener!!)
        }
    }

    override fun onDestroy() {
        // Dismisses any HUD still on screen, so its dialog does not outlive the activity window.
        hideProgressHUD()
        super.onDestroy()
    }

    /**
     * Back always opens WelcomeActivity and finishes this screen, instead of returning to whatever
     * came before it.
     */
    override fun onBackPressed() {
        val intent = Intent(this, WelcomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onClick(view: View?) {
        // A null view or an unknown id matches no branch and does nothing.
        when (view?.id) {
            R.id.signin_btn_forgot -> {
                val intent = Intent(this, ForgotpasswordActivity::class.java)
                startActivityForResult(intent, REQUEST_FORGOTPASSWORD)
            }

            R.id.signin_btn_letgo -> loginWithPassword()

            R.id.signin_btn_signup -> {
                val intent = Intent(this, SignupActivity::class.java)
                startActivityForResult(intent, REQUEST_SIGNUP)
            }

            R.id.signin_btn_google -> loginGooglePlus()
            R.id.signin_btn_facebook -> loginFacebook()
        }

    }

    /**
     * Ignored while a resolution is already pending. Otherwise the result is stored for
     * resolveSignInError, which runs right away only if the user has tapped the Google button.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (!mGoogleIntentInProgress) {
            mGoogleConnectionResult = connectionResult

            if (mGoogleLoginClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError()
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // A connected client leads into the OAuth-token path, which shows the HUD and fetches a
        // token in the background.
        getGoogleOAuthTokenAndLogin()
    }

    override fun onConnectionSuspended(cause: Int) {
        TODO("not implemented")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // No action is taken for a sign-up result, but the result still reaches the Facebook
            // forwarding at the end of this method.
            REQUEST_SIGNUP -> {
            }

            RC_GOOGLE_LOGIN -> {
                // Any result other than RESULT_OK clears both flags and returns, so a later
                // failure can start a new resolution.
                if (resultCode != Activity.RESULT_OK) {
                    // Returning here also skips the Facebook forwarding at the end of the method.
                    mGoogleLoginClicked = false
                    mGoogleIntentInProgress = false
                    Toast.makeText(this, "Google login failed", Toast.LENGTH_SHORT).show()
                    return
                }
                // Called only for RESULT_OK. If the parsed result is unsuccessful, nothing happens
                // apart from clearing the in-progress flag below. The account is taken to be
                // present whenever isSuccess is true.
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (result.isSuccess) {
                    val acct = result.signInAccount
                    firebaseAuthWithGoogle(acct!!)
                }
                mGoogleIntentInProgress = false
            }

            // A successful password reset returns early and skips the Facebook forwarding. Any
            // other result opens sign-up with the email login type.
            REQUEST_FORGOTPASSWORD -> {
                if (resultCode == Activity.RESULT_OK) {
                    return
                }
                val intent = Intent(this, SignupActivity::class.java)
                intent.putExtra(IntentExtra.KEY_USERLOGIN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                startActivityForResult(intent, REQUEST_SIGNUP)
            }

            // Handles the result from ProofRegisterActivity, which socialSignUp opens. RESULT_OK
            // means the application was submitted. Any other code means registration was
            // abandoned.
            REQUEST_SIGNUP_DRIVER -> {
                val message: String
                val isSuccess : Boolean
                if (resultCode == Activity.RESULT_OK) {
                    message = "Thanks for applying. We'll notify you right away\nonce we have reviewed your application."
                    isSuccess = true
                } else {
                    message = "Sorry, you should register your driver and vehicle licenses."
                    isSuccess = false
                }

                // Only the Done button is used. On success it opens RiderActivity and finishes
                // this screen. On failure it signs the user out of every provider through logOut.
                AlertFactory.showAlertDone(this@RSigninActivity, "Alert", message, "Ok", "",
                        object : AlertFactoryClickListener {
                            override fun onClickYes(dialog: AlertDialog) {

                            }

                            override fun onClickNo(dialog: AlertDialog) {

                            }

                            override fun onClickDone(dialog: AlertDialog) {
                                dialog.dismiss()
                                if (isSuccess) {
                                    val intent = Intent(this@RSigninActivity, RiderActivity::class.java)
                                    startActivity(intent)
                                    this@RSigninActivity.finish()
                                } else {
                                    logOut()
                                }
                            }
                        })
            }
        }
        // Every result that reaches this point is handed to Facebook, which acts only on the codes
        // its own login flow started.
        mFacebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. On success it builds a rider User
     * and passes it to socialSignin with the Google login status.
     */
    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        showProgressHUD("")
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        val task = mAuth?.signInWithCredential(credential)
        task?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                // Status becomes Ready whether the sign-in succeeded or failed.
                signInStatus = SignInStatus.Ready

                Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful)

                if (!task.isSuccessful) {
                    // On failure the HUD is hidden and the exception is only logged. The user sees
                    // no message.
                    hideProgressHUD()
                    Log.w(TAG, "signInWithCredential", task.exception)
                } else {
                    val user = User()

                    val uid = task.result!!.user.uid
                    user.userId = uid

                    // A missing given name becomes "Unknown" and a missing family name becomes "",
                    // so an account with no profile names is stored as first name "Unknown" and
                    // last name "".
                    if (TextUtils.isEmpty(acct.givenName))
                        user.firstName = "Unknown"
                    else
                        user.firstName = acct.givenName!!

                    if (TextUtils.isEmpty(acct.familyName))
                        user.lastName = ""
                    else
                        user.lastName = acct.familyName!!

                    // The email and photo come from the Firebase user, not the Google account. A
                    // null email is stored as "".
                    user.userEmail = task.result!!.user.email ?: ""
                    user.facebookId = task.result!!.user.uid
                    user.userType = UserType.USER_RIDER
                    // A missing photo URL is stored as an empty string.
                    user.photoUrl = task.result!!.user.photoUrl?.toString() ?: ""
                    // The HUD stays up on this path, because only the failure branch above hides
                    // it.
                    socialSignin(user, PrefUtils.STATUS_LOGGED_IN_GOOGLE)
                }
            }
        })
    }

    /**
     * Chooses a name from AuthData by provider. Facebook, google and twitter take displayName from
     * the provider data. Anonymous and password take the uid. Any other provider, or null data,
     * leaves it null.
     */
    fun setAuthenticatedUser(authData: AuthData?) {
        if (authData != null) {

            // check if the provider is oauth
            var name: String? = null
            if (authData.provider == "facebook" || authData.provider == "google" || authData.provider == "twitter") {
                name = authData.providerData["displayName"] as String

                // else if the user is a simple email/password login
            } else if (authData.provider == "anonymous" || authData.provider == "password") {
                name = authData.uid

            }
        }
    }

    /**
     * Requires mGoogleConnectionResult to be set, which onConnectionFailed does before calling
     * here. A result with no resolution is left alone.
     */
    private fun resolveSignInError() {
        if (mGoogleConnectionResult!!.hasResolution()) {
            try {
                // The flag is raised before starting the intent, so a failure reported while the
                // intent is open is ignored instead of starting another one.
                mGoogleIntentInProgress = true
                mGoogleConnectionResult?.startResolutionForResult(this, RC_GOOGLE_LOGIN)
            } catch (e: IntentSender.SendIntentException) {
                // The intent was canceled before it was sent. Return to the
                // default
                // state and attempt to connect to get an updated
                // ConnectionResult.
                mGoogleIntentInProgress = false
                // Reconnecting makes the client report to onConnected or onConnectionFailed again,
                // which gives a fresh result to resolve.
                FirebaseManager.instance?.googleApiClient?.connect()
            }

        }
    }

    /**
     * Shows the HUD and fetches an OAuth token on a background thread. A token leads into the
     * legacy Firebase OAuth login. No token hides the HUD and shows any error message.
     */
    fun getGoogleOAuthTokenAndLogin() {
        showProgressHUD("")
        /* Get OAuth token in Background */
        val task = object : AsyncTask<Void, Void, String>() {
            internal var errorMessage: String? = null

            @SuppressLint("MissingPermission")
            override fun doInBackground(vararg params: Void): String? {
                var token: String? = null

                try {
                    // The scope string is "oauth2:" followed by the Plus login scope, as
                    // GoogleAuthUtil.getToken expects.
                    val scope = String.format("oauth2:%s", Scopes.PLUS_LOGIN)
                    // Without GET_ACCOUNTS permission no token is requested. The task then returns
                    // null with no error message, so the HUD just disappears.
                    if (ActivityCompat.checkSelfPermission(this@RSigninActivity,
                                    Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        token = com.google.android.gms.auth.GoogleAuthUtil.getToken(this@RSigninActivity, Plus.AccountApi.getAccountName(FirebaseManager.instance?.googleApiClient), scope)
                    }
                } catch (transientEx: IOException) {
                    /* Network or server error */
                    errorMessage = "Network error: " + transientEx.message
                } catch (e: UserRecoverableAuthException) {
                    /* We probably need to ask for permissions, so start the intent if there is none pending */
                    if (!mGoogleIntentInProgress) {
                        // The recovery intent returns under RC_GOOGLE_LOGIN. errorMessage stays
                        // null here, so onPostExecute hides the HUD without a toast.
                        mGoogleIntentInProgress = true
                        val recover = e.intent
                        startActivityForResult(recover, RC_GOOGLE_LOGIN)
                    }
                } catch (authEx: GoogleAuthException) {
                    /* The call is not ever expected to succeed assuming you have already verified that
                     * Google Play services is installed. */
                    errorMessage = "Error authenticating with Google: " + authEx.message
                }
                return token
            }

            // The HUD is hidden here when there is no token, and any error is shown. After a
            // successful token, AuthResultHandler hides it instead.
            override fun onPostExecute(token: String?) {
                // Clearing the flag stops later connection failures from being resolved
                // automatically until the button is tapped again.
                mGoogleLoginClicked = false
                if (token != null) {
                    /* Successfully got OAuth token, now login with Google */
                    FirebaseManager.instance?.firebaseRef?.authWithOAuthToken("google", token, AuthResultHandler("google"))
                } else {
                    hideProgressHUD()
                    if (errorMessage != null) {
                        Toast.makeText(this@RSigninActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        task.execute()
    }

    /**
     * Utility class for authentication results
     */
    inner class AuthResultHandler(val provider: String) : Firebase.AuthResultHandler {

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
     * Clears both fields and returns focus to email, so the user re-enters the whole pair after an
     * invalid address.
     */
    internal fun invalidEmail() {
        hideKeyboard()
        val warningDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage("Please type valid email")
                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create()
        warningDialog.show()

        editEmail?.setText("")
        editPassword?.setText("")
        editEmail?.requestFocus()
    }

    /**
     * The flag is set before launching, so a connection failure during sign-in is resolved rather
     * than ignored. The chosen account comes back under RC_GOOGLE_LOGIN.
     */
    fun loginGooglePlus() {
        mGoogleLoginClicked = true
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(FirebaseManager.instance?.googleApiClient)
        startActivityForResult(signInIntent, RC_GOOGLE_LOGIN)
    }

    /**
     * Offers sign-up with the email login type. The dialog does not block, so both fields are
     * cleared and email is focused as soon as it appears.
     */
    fun warningEmail() {
        hideKeyboard()
        val warningDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_title))
                .setMessage(getString(R.string.error_email))
                .setNegativeButton("Not now", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveButton("Sign up", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val intent = Intent(this@RSigninActivity, SignupActivity::class.java)
                        intent.putExtra(IntentExtra.KEY_USERLOGIN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                        startActivityForResult(intent, REQUEST_SIGNUP)
                    }
                }).create()

        warningDialog.show()

        editEmail?.setText("")
        editPassword?.setText("")
        editEmail?.requestFocus()
    }

    /**
     * Clears only the password, keeping the email the user typed.
     */
    fun warningPassword() {
        hideKeyboard()
        val title = getString(R.string.error_title)
        val message = getString(R.string.error_password)

        AlertFactory.showAlert(this, title, message)

        editPassword?.setText("")
        editPassword?.requestFocus()
    }


    /**
     * Checks run in order: empty email, then email format, then empty password. The first failure
     * shows an alert, focuses a field and stops. For example, an empty email with an empty
     * password reports only the email.
     */
    private fun loginWithPassword() {

        // Returns silently if either field view was not found in the layout.
        editEmail ?: return
        editPassword ?: return
        val emailStr = editEmail?.text.toString()
        val pwdStr = editPassword?.text.toString()

        if (TextUtils.isEmpty(emailStr)) {
            hideKeyboard()
            val title = getString(R.string.error_title)
            val message = getString(R.string.error_empty_email)
            AlertFactory.showAlert(this, title, message)
            editEmail?.requestFocus()
            return
        }

        if (!Utils.isValidEmail(emailStr)) {
            invalidEmail()
            return
        }

        if (TextUtils.isEmpty(pwdStr)) {
            hideKeyboard()
            val title = getString(R.string.error_title)
            val message = getString(R.string.error_empty_enter_pwd)
            AlertFactory.showAlert(this, title, message)
            editPassword?.requestFocus()
            return
        }
        hideKeyboard()
        showProgressHUD("")

        // The HUD shown above is left for LoginWithPasswordListener, which receives this activity
        // and handles the outcome. mAuth is non-null once onCreate has run.
        mAuth?.signInWithEmailAndPassword(emailStr, pwdStr)!!
                .addOnCompleteListener(this, LoginWithPasswordListener(this))
    }

    /**
     * Signs out of every provider in turn: Google through a fresh client, Facebook, the shared
     * GoogleApiClient and FirebaseManager, Firebase Auth and the legacy Firebase reference. It
     * then records logged-out status and an empty user type in preferences.
     */
    internal fun logOut() {
        //Google Logout
        try {

            val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build()
            // A new client is built with the same options as onCreate, so sign-out works even when
            // FirebaseManager's client is gone. Any exception is logged and ignored, so the other
            // sign-outs still run.
            val gClient: GoogleSignInClient = GoogleSignIn.getClient(this, gso)
            gClient.signOut()
        } catch (ex: Exception) {
            Log.e(TAG, "error " + ex.message)
        }

        // Facebook Logout
        LoginManager.getInstance().logOut()

        FirebaseManager.instance?.googleApiClient?.disconnect()
        FirebaseManager.instance?.clear()

        FirebaseAuth.getInstance().signOut()

        val ref = Firebase("https://sample-project.firebaseio.example")
        ref.unauth()

        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
    }

    /**
     * Turns the Facebook access token into a Firebase credential. FacebookSignInListener also
     * receives the token, so it can use the Facebook session after Firebase responds.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:" + token.userId)

        showProgressHUD("")

        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth?.signInWithCredential(credential)!!
                .addOnCompleteListener(this, FacebookSignInListener(this, token))
    }

    fun loginFacebook() {
        // Logging out first means the button click always starts a new Facebook login instead of
        // reusing a cached session.
        LoginManager.getInstance().logOut()

        mFacebookButton?.performClick()
    }

    /**
     * Asks Firebase which providers already use this email. On failure it resets the status,
     * re-enables Facebook and clears the social and login preferences. On success it lists each
     * provider in a warning alert.
     */
    fun handleFetchProvider(email: String) {
        showProgressHUD("")

        val task = mAuth?.fetchProvidersForEmail(email)
        task?.addOnCompleteListener(this, object : OnCompleteListener<ProviderQueryResult> {
            override fun onComplete(task: Task<ProviderQueryResult>) {
                hideProgressHUD()

                if (!task.isSuccessful) {
                    Log.w(TAG, "signInWithCredential", task.exception)
                    signInStatus = SignInStatus.Ready

                    vFacebook?.isEnabled = true

                    PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_FACEBOOK_ON, false)
                    PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_GOOGLE_ON, false)
                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)

                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    }
                } else {
                    val result = task.result
                    val providers = result?.providers
                    if (providers != null) {
                        // When Email is already registered
                        val name = StringBuilder("")

                        // Each provider id adds one line. For example, ["google.com", "password"]
                        // gives "\nGoogle account\nEmail account". Any id that contains neither
                        // google nor facebook counts as an email account.
                        for (i in providers.indices) {
                            if (providers[i].contains("google")) {
                                name.append("\nGoogle account")
                            } else if (providers[i].contains("facebook")) {
                                name.append("\nFacebook account")
                            } else
                                name.append("\nEmail account")
                        }

                        // An empty provider list still shows the warning, with nothing after the
                        // colon.
                        val message = "You have already registered account(s):" + name
                        AlertFactory.showAlert(this@RSigninActivity, "Warning", message)
                    }

                }
            }
        })
    }

    /**
     * Stamps the login type on the user and sends it as a parcel to ProofRegisterActivity. The
     * outcome comes back as REQUEST_SIGNUP_DRIVER and is shown in an alert.
     */
    fun socialSignUp(user: User, socialType: Int) {
        user.logType = socialType

        var intent = Intent(this, ProofRegisterActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable(IntentExtra.USER_PROFILE, user)

        intent.putExtras(bundle)
        startActivityForResult(intent, REQUEST_SIGNUP_DRIVER)
    }

    /**
     * Reads TBL_USER/<uid> once. If a record exists, SocialSigninValueListener checks it and signs
     * an accepted rider in with socialType stored as the login status. If no record exists, the
     * user goes through registration. On cancel, the user is signed out.
     */
    fun socialSignin(user: User, socialType: Int) {
        val database = FirebaseDatabase.getInstance()
        val databaseReference = database.reference

        // The record path is the user table name, a slash and the uid. A single-value listener
        // reads it once rather than watching for changes.
        var query = databaseReference.child(DBInfo.TBL_USER + "/" + user.userId)
        query.addListenerForSingleValueEvent(SocialSigninValueListener(this, user, socialType))
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    fun hideKeyboard() {
        val view = currentFocus
        view?.let { v ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
                    .hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Any HUD already shown is dismissed before the new one is stored, so overlapping async calls
     * never stack dialogs.
     */
    fun showProgressHUD(text: String) {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }

        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog?.show()
    }

    /**
     * Safe to call repeatedly. After the first call the field is null and later calls do nothing.
     */
    fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }

}
