/*
 * Lets a user who signed in with email replace their account password. Two text watchers update
 * five LoadingIndicator views as the new and confirmation fields change, then call checkPassword,
 * which enables the save button only when every strength rule and the match hold. Tapping save
 * rechecks the fields through isValidPassword, requires the email login status from PrefUtils and
 * asks for confirmation. After that, actionSavepassword reauthenticates with the old password,
 * sets the new one and reauthenticates with it, keeping a progress dialog up until the chain ends.
 * mNewPassword and mConfirmPassword are shared by both watchers so that each can judge the match.
 */
package com.belnovo.oops.activities

import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.belnovo.oops.views.LoadingIndicator
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

/**
 * Registers itself as the click listener for both the back image and the save button, and onClick
 * tells them apart by view id.
 */
class ChangePasswordActivity : AppCompatActivity(), View.OnClickListener {

    var btnSave: Button? = null
    var mEditOldPassword: EditText? = null
    var mEditNewPassword: EditText? = null
    var mEditConfirmPassword: EditText? = null

    // password indicators
    var lengthIndicator: LoadingIndicator? = null
    var numberIndicator: LoadingIndicator? = null
    var matchIndicator: LoadingIndicator? = null
    var upperIndicator: LoadingIndicator? = null
    var lowerIndicator: LoadingIndicator? = null

    /**
     * Hold the latest text seen by each watcher and start empty, so typing "Abc123" before any
     * confirmation leaves the match indicator in start, because "Abc123" is not equal to "".
     */
    var mNewPassword: String = ""
    var mConfirmPassword: String = ""

    /**
     * Built lazily in showProgressDialog and set back to null in hideProgressDialog, so a show
     * after a hide creates a fresh dialog.
     */
    var mProgressDialog: ProgressDialog? = null


    var mNewPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // An empty new password sets all five indicators to fail, including match, whatever the
        // confirmation holds.
        override fun afterTextChanged(s: Editable) {
            this@ChangePasswordActivity.mNewPassword = s.toString()
            if (!TextUtils.isEmpty(mNewPassword)) {
                if (mNewPassword.length >= 6) {
                    lengthIndicator?.success()
                } else {
                    lengthIndicator?.start()
                }

                if (Utils.containsNumber(mNewPassword)) {
                    numberIndicator?.success()
                } else {
                    numberIndicator?.start()
                }

                // Contain upper character
                if (mNewPassword != mNewPassword.toLowerCase()) {
                    upperIndicator?.success()
                } else {
                    upperIndicator?.start()
                }

                // Contain lower character
                if (mNewPassword != mNewPassword.toUpperCase()) {
                    lowerIndicator?.success()
                } else {
                    lowerIndicator?.start()
                }

                // Rechecked here as well as in the confirmation watcher, so editing either field
                // updates the match state.
                if (TextUtils.equals(mNewPassword, mConfirmPassword)) {
                    matchIndicator?.success()
                } else {
                    matchIndicator?.start()
                }
            } else {
                lengthIndicator?.fail()
                numberIndicator?.fail()
                upperIndicator?.fail()
                lowerIndicator?.fail()
                matchIndicator?.fail()
            }

            // Runs on every edit, so the save button always follows the current text.
            checkPassword()
        }
    }

    var mConfirmPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            mConfirmPassword = s.toString()
            // An empty confirmation sets match to fail even when the new password is also empty.
            if (!TextUtils.isEmpty(mConfirmPassword)) {
                if (TextUtils.equals(mNewPassword, mConfirmPassword)) {
                    matchIndicator?.success()
                } else {
                    matchIndicator?.start()
                }
            } else {
                matchIndicator?.fail()
            }

            checkPassword()
        }
    }

    /**
     * Each read recomputes from the three fields and shows a toast for the first rule that fails.
     * The order is: old password empty, new or confirmation empty, new shorter than 6, mismatch.
     * The number and letter-case rules are not checked here; they only gate the save button
     * through checkPassword.
     */
    var isValidPassword: Boolean = false
        get() {
            val oldPassword = mEditOldPassword?.text.toString()
            val newPassword = mEditNewPassword?.text.toString()
            val confirmPassword = mEditConfirmPassword?.text.toString()

            if (TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(this, resources.getString(R.string.error_empty_enter_oldpwd), Toast.LENGTH_SHORT).show()
                return false
            } else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(this, resources.getString(R.string.error_empty_enter_pwd), Toast.LENGTH_SHORT).show()
                return false
            } else if (newPassword.length < 6) {
                Toast.makeText(this, resources.getString(R.string.error_invalid_enter_pwd), Toast.LENGTH_SHORT).show()
                return false
            } else if (!TextUtils.equals(newPassword, confirmPassword)) {
                Toast.makeText(this, resources.getString(R.string.error_dismatch_pwd), Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_changepassword)

        btnSave = findViewById(R.id.changepassword_button)
        btnSave?.setOnClickListener(this)
        // Stays disabled until checkPassword sees a valid combination.
        btnSave?.isEnabled = false

        val ivBack = findViewById<ImageView>(R.id.changepassword_back)
        ivBack.setOnClickListener(this)

        mEditOldPassword = findViewById(R.id.changepassword_edit_oldpassword)
        mEditNewPassword = findViewById(R.id.changepassword_edit_newpassword)
        mEditConfirmPassword = findViewById(R.id.changepassword_edit_confirmpassword)

        // for indicators
        lengthIndicator = findViewById(R.id.changepassword_length)
        numberIndicator = findViewById(R.id.changepassword_number)
        matchIndicator = findViewById(R.id.changepassword_match)
        upperIndicator = findViewById(R.id.changepassword_uppercase)
        lowerIndicator = findViewById(R.id.changepassword_lowercase)

        // Only these two fields get watchers, so indicator updates and checkPassword calls come
        // from edits to the new and confirmation passwords.
        mEditNewPassword?.addTextChangedListener(mNewPasswordWatcher)
        mEditConfirmPassword?.addTextChangedListener(mConfirmPasswordWatcher)
    }

    /**
     * Reads the views directly instead of the cached strings. For example, "Abcdef1" with the same
     * confirmation and a non-empty old password passes every test and enables save. "abcdef1" has
     * no uppercase letter, so save is disabled.
     */
    fun checkPassword() {
        var validPassword = false
        val oldPassword = mEditOldPassword?.text.toString()
        val newPassword = mEditNewPassword?.text.toString()
        val confirmPassword = mEditConfirmPassword?.text.toString()

        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {

            val containUpper = newPassword != newPassword.toLowerCase()
            val containLower = newPassword != newPassword.toUpperCase()

            if (newPassword.length >= 6
                    && Utils.containsCharacter(newPassword) // Contain character
                    && Utils.containsNumber(newPassword) // Contain number
                    && containUpper // Contain upper character
                    && containLower // Contain lower character
                    && TextUtils.equals(newPassword, confirmPassword)) {
                validPassword = true
            }
        }

        btnSave?.isEnabled = validPassword
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Dismisses any open dialog before the window goes away, since the auth callbacks may still be
     * pending.
     */
    override fun onDestroy() {
        hideProgressDialog()
        super.onDestroy()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.changepassword_back -> onBackPressed()

            R.id.changepassword_button -> {
                // Showing a toast is a side effect of this getter, so it is read once per tap.
                if (isValidPassword) {

                    var pref = PrefUtils.getInstance()
                    // A missing value reads as STATUS_LOGGED_OUT. Only the email status continues,
                    // because the reauthentication below builds an email credential.
                    val currentLogedIn = pref?.getInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                    if (currentLogedIn == PrefUtils.STATUS_LOGGED_IN_EMAIL) {
                        val title = getString(R.string.save_password_title)
                        val msg = getString(R.string.save_password_summary)
                        // Ok dismisses the alert and then starts the save. Cancel only dismisses
                        // it, and the done callback does nothing.
                        AlertFactory.showAlertDone(this@ChangePasswordActivity, title, msg, "Ok", "Cancel", object : AlertFactoryClickListener {
                            override fun onClickYes(alert: AlertDialog) {
                                alert.dismiss()
                                actionSavepassword()
                            }

                            override fun onClickNo(alert: AlertDialog) {
                                alert.dismiss()
                            }

                            override fun onClickDone(alert: AlertDialog) {
                            }
                        })
                    } else {
                        Toast.makeText(this, "You logged social account in", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Runs three asynchronous steps in order: reauthenticate with the old password, update the
     * password, then reauthenticate with the new one. Each step starts only from the previous
     * step's success callback, and every path ends by hiding the progress dialog.
     */
    private fun actionSavepassword() {
        val oldPassword = mEditOldPassword?.text.toString()
        val newPassword = mEditNewPassword?.text.toString()
        val confirmPassword = mEditConfirmPassword?.text.toString()

        val msg = getString(R.string.notification_change_password_summary)
        showProgressDialog(msg)

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val currentEmail = FirebaseManager.instance?.ME?.userEmail
        // The email comes from FirebaseManager, and the !! throws if it is null before any network
        // call is made.
        val credential = EmailAuthProvider.getCredential(currentEmail!!, oldPassword)

        // When there is no current user, the safe calls yield null and the run block below hides
        // the dialog and reports failure.
        user?.reauthenticate(credential)?.addOnCompleteListener(OnCompleteListener<Void> { task ->
            if (task.isSuccessful) {
                // If the update fails, the activity stays open so the user can try again. The old
                // password is still in effect.
                user.updatePassword(newPassword).addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        hideProgressDialog()
                        Toast.makeText(this@ChangePasswordActivity, getString(R.string.notification_new_password_fail), Toast.LENGTH_SHORT).show()
                    } else {
                        // By now the password has already changed, so the activity finishes
                        // whether or not this reauthentication succeeds; only the toast differs.
                        val credential = EmailAuthProvider.getCredential(currentEmail, newPassword)
                        user.reauthenticate(credential).addOnCompleteListener { reauthTask ->
                            hideProgressDialog()
                            if (reauthTask.isSuccessful) {
                                Toast.makeText(this@ChangePasswordActivity, getString(R.string.notification_new_password_success), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@ChangePasswordActivity, getString(R.string.notification_new_password_fail), Toast.LENGTH_SHORT).show()
                            }
                            finish()
                        }
                    }
                }
            } else {
                // Any failure of the first reauthentication is reported with the old-password
                // error message.
                hideProgressDialog()
                Toast.makeText(this@ChangePasswordActivity, getString(R.string.error_oldpassword), Toast.LENGTH_SHORT).show()
            }
        }) ?: run {
            hideProgressDialog()
            Toast.makeText(this, getString(R.string.notification_new_password_fail), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An existing dialog is reused with only its message replaced. Devices older than Lollipop get
     * the Holo light theme. The dialog cannot be cancelled by back or by an outside touch, so it
     * stays up until the auth chain hides it.
     */
    private fun showProgressDialog(text: String) {
        if (mProgressDialog == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mProgressDialog = ProgressDialog(this)
            } else {
                mProgressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            }
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setCanceledOnTouchOutside(false)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.isIndeterminate = true
        }
        mProgressDialog?.setMessage(text)
        mProgressDialog?.show()
    }

    /**
     * Does nothing when no dialog exists, so both onDestroy and the callbacks can call it.
     */
    private fun hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }

    companion object {
        var TAG = "ChangePasswordActivity"
    }

}
