/*
 * Lets the signed-in admin change their Firebase password using a form with old, new and confirm
 * fields. Text watchers on the fields update five LoadingIndicator views and call checkPassword,
 * which enables the save button only when every rule holds. Tapping save reads the isValidPassword
 * getter, which toasts the first broken rule, then asks for confirmation before actionSavepassword
 * chains Firebase reauthentication and password update callbacks. A single progress dialog held in
 * mProgressDialog covers those calls and is dismissed on each exit path and in onDestroy.
 */
package com.belnovo.oops.activities.admin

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
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.belnovo.oops.views.LoadingIndicator
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

/**
 * The activity is the click listener for both the back image and the save button; onClick tells
 * them apart by view id.
 */
class AdminEditActivity : AppCompatActivity(), View.OnClickListener {
    var mEditOldPassword: EditText? = null
    var mEditNewPassword: EditText? = null
    var mEditConfirmPassword: EditText? = null
    var btnSave: Button? = null

    /**
     * Each indicator gets success when its rule holds, start when the new password has text but
     * breaks the rule, and fail when the new password is empty.
     */
    var lengthIndicator: LoadingIndicator? = null
    var numberIndicator: LoadingIndicator? = null
    var upperIndicator: LoadingIndicator? = null
    var lowerIndicator: LoadingIndicator? = null
    var matchIndicator: LoadingIndicator? = null
    /**
     * The two text watchers are the only code that writes these, so each watcher can compare its
     * own field against the last text seen in the other field.
     */
    var mNewPassword: String = ""
    var mConfirmPassword: String = ""
    var mProgressDialog: ProgressDialog? = null

    /**
     * The getter is recomputed on every read. Because when stops at the first matching branch, one
     * tap gives at most one toast: with old empty and new "abc", only the old-password toast
     * shows. It checks only emptiness, a length of six and a match; digits and letter case are
     * enforced by checkPassword keeping the button disabled.
     */
    var isValidPassword: Boolean = false
        get() {
            var isValidPassword = true
            val oldPassword = mEditOldPassword?.text.toString()
            val newPassword = mEditNewPassword?.text.toString()
            val confirmPassword = mEditConfirmPassword?.text.toString()

            when {
                TextUtils.isEmpty(oldPassword) -> {
                    Toast.makeText(this, resources.getString(R.string.error_empty_enter_oldpwd), Toast.LENGTH_SHORT).show()
                    isValidPassword = false
                }
                TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword) -> {
                    Toast.makeText(this, resources.getString(R.string.error_empty_enter_pwd), Toast.LENGTH_SHORT).show()
                    isValidPassword = false
                }
                // A new password of "abc12" (5 chars) is rejected here, while "abc123" passes.
                newPassword.length < 6 -> {
                    Toast.makeText(this, resources.getString(R.string.error_invalid_enter_pwd), Toast.LENGTH_SHORT).show()
                    isValidPassword = false
                }
                !TextUtils.equals(newPassword, confirmPassword) -> {
                    Toast.makeText(this, resources.getString(R.string.error_dismatch_pwd), Toast.LENGTH_SHORT).show()
                    isValidPassword = false
                }
            }
            return isValidPassword
        }

    var mNewPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        // This runs on every edit of the new password. It refreshes all five indicators from the
        // current text and then re-evaluates the button.
        override fun afterTextChanged(editable: Editable) {
            mNewPassword = editable.toString()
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
                // Lowercasing changes the string only if it holds an uppercase letter: "aB1"
                // becomes "ab1" and differs, but "ab1" stays the same. A digits-only value like
                // "123456" fails both this check and the lowercase check below.
                val hasUppercase = mNewPassword != mNewPassword.toLowerCase()
                if (hasUppercase) {
                    upperIndicator?.success()

                } else {
                    upperIndicator?.start()
                }
                val hasLowercase = mNewPassword != mNewPassword.toUpperCase()
                if (hasLowercase) {
                    lowerIndicator?.success()

                } else {
                    lowerIndicator?.start()
                }
                // The confirm field may have been filled before this one, so the match indicator
                // is refreshed here as well as in the confirm watcher.
                if (TextUtils.equals(mNewPassword, mConfirmPassword)) {
                    matchIndicator?.success()
                } else {
                    matchIndicator?.start()
                }
            } else {
                // An empty new password marks every indicator as failed, including the match
                // indicator, whatever the confirm field holds.
                lengthIndicator?.fail()
                numberIndicator?.fail()
                upperIndicator?.fail()
                lowerIndicator?.fail()
                matchIndicator?.fail()
            }

            // checkPassword runs after the indicators, so the button state and the indicators
            // follow the same text.
            checkPassword()
        }
    }

    var mConfirmPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        // Only the match indicator depends on the confirm field. An empty confirm sets it to fail,
        // even when the new password is also empty.
        override fun afterTextChanged(editable: Editable) {
            mConfirmPassword = editable.toString()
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adminedit)
        btnSave = findViewById(R.id.adminedit_button) as Button
        btnSave?.setOnClickListener(this)
        // Stays disabled until checkPassword passes; each of the three fields reruns it on a change.
        btnSave?.isEnabled = false
        val ivBack = findViewById(R.id.adminedit_back) as ImageView
        ivBack.setOnClickListener(this)

        mEditOldPassword = findViewById(R.id.adminedit_edit_oldpassword) as EditText
        mEditNewPassword = findViewById(R.id.adminedit_edit_newpassword) as EditText
        mEditConfirmPassword = findViewById(R.id.adminedit_edit_confirmpassword) as EditText
        lengthIndicator = findViewById(R.id.adminedit_length) as LoadingIndicator
        numberIndicator = findViewById(R.id.adminedit_number) as LoadingIndicator
        matchIndicator = findViewById(R.id.adminedit_match) as LoadingIndicator
        upperIndicator = findViewById(R.id.adminedit_uppercase) as LoadingIndicator
        lowerIndicator = findViewById(R.id.adminedit_lowercase) as LoadingIndicator
        mEditNewPassword?.addTextChangedListener(mNewPasswordWatcher)
        mEditConfirmPassword?.addTextChangedListener(mConfirmPasswordWatcher)
        // The old-password field has no indicator. Its watcher only reruns checkPassword, so
        // clearing this field disables save again.
        mEditOldPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) = checkPassword()
        })

        val tvEmail = findViewById(R.id.adminedit_email) as TextView
        // If instance, ME or userEmail is null, the safe-call chain yields null and the label gets
        // no email.
        tvEmail.text = FirebaseManager.instance?.ME?.userEmail
    }

    /**
     * This is stricter than isValidPassword. It also requires Utils.containsCharacter,
     * Utils.containsNumber, an uppercase letter and a lowercase letter. For example, "Abcdef"
     * typed twice keeps the button disabled because the number check fails.
     */
    fun checkPassword() {
        var isEnable = true
        val oldPassword = mEditOldPassword?.text.toString()
        val newPassword = mEditNewPassword?.text.toString()
        val confirmPassword = mEditConfirmPassword?.text.toString()

        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            isEnable = false
        } else {
            val hasUppercase = newPassword != newPassword.toLowerCase()
            val hasLowercase = newPassword != newPassword.toUpperCase()
            if (newPassword.length < 6 || !Utils.containsCharacter(newPassword)
                    || !Utils.containsNumber(newPassword) || !hasUppercase || !hasLowercase
                    || !TextUtils.equals(newPassword, confirmPassword)) {
                isEnable = false
            }
        }
        btnSave?.isEnabled = isEnable
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * The progress dialog belongs to this activity's window, so it is dismissed before the
     * activity is torn down.
     */
    override fun onDestroy() {
        hideProgressDialog()
        super.onDestroy()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.adminedit_back -> onBackPressed()
            // Save can only be tapped after checkPassword has passed, but the getter re-reads the
            // fields and toasts if a rule now fails, in which case no dialog opens.
            R.id.adminedit_button -> if (isValidPassword) {
                AlertFactory.showAlertDone(this, getString(R.string.save_password_title),
                        getString(R.string.save_password_summary),
                        "Ok", "Cancel", object : AlertFactoryClickListener {

                    // The confirmation alert is dismissed before the save starts, so it does not
                    // stay up behind the progress dialog.
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                        actionSavepassword()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }

                    override fun onClickDone(dialog: AlertDialog) {

                    }
                })
            }
        }
    }

    /**
     * The flow is: reauthenticate with the old password, update the password, then reauthenticate
     * with the new one. The password is changed once the update succeeds, so the success toast
     * shows and the activity closes on either outcome of that last step.
     */
    private fun actionSavepassword() {
        val oldPassword = mEditOldPassword?.text.toString()
        val newPassword = mEditNewPassword?.text.toString()
        val confirmPassword = mEditConfirmPassword?.text.toString()
        val loadingText = getString(R.string.notification_change_password_summary)
        showProgressDialog(loadingText)

        val user = FirebaseAuth.getInstance().currentUser
        // This assumes a known email. The !! throws NullPointerException if instance, ME or
        // userEmail is null, which happens after the progress dialog is already shown.
        val email = FirebaseManager.instance?.ME?.userEmail!!
        val credential = EmailAuthProvider.getCredential(email, oldPassword)
        // The Firebase callbacks below are added without an executor, so they run on the main
        // thread and can touch the dialog and show toasts directly.
        user?.reauthenticate(credential)?.addOnCompleteListener(OnCompleteListener<Void> { task ->
            if (task.isSuccessful) {
                user?.updatePassword(newPassword)?.addOnCompleteListener(OnCompleteListener<Void> { task ->
                    if (!task.isSuccessful) {
                        hideProgressDialog()
                        Toast.makeText(this, getString(R.string.notification_new_password_fail), Toast.LENGTH_SHORT).show()
                    } else {
                        val credential = EmailAuthProvider.getCredential(email, newPassword)
                        user?.reauthenticate(credential)?.addOnCompleteListener(OnCompleteListener<Void> { task ->
                            hideProgressDialog()
                            Toast.makeText(this, getString(R.string.notification_new_password_success), Toast.LENGTH_SHORT).show()
                            finish()

                        })
                    }

                })
            } else {
                // Any unsuccessful first reauthentication lands here, network errors included, and
                // all of them show the wrong-old-password toast.
                hideProgressDialog()
                Toast.makeText(this, getString(R.string.error_oldpassword), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showProgressDialog(text: String) {
        // The dialog is built only once. Later calls reuse it and just replace the message.
        if (mProgressDialog == null) {

            // Devices below Lollipop get the Holo light theme explicitly, and newer ones use the
            // default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mProgressDialog = ProgressDialog(this)
            else
                mProgressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            // Back presses and outside touches cannot close it, so it closes only through
            // hideProgressDialog.
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setCanceledOnTouchOutside(false)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.isIndeterminate = true
        }

        mProgressDialog?.setMessage(text)
        mProgressDialog?.show()
    }

    /**
     * Clearing the reference makes the next showProgressDialog build a new dialog. A second call
     * is harmless because the safe call skips a null field.
     */
    fun hideProgressDialog() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    companion object {

        var TAG = "AdminEditActivity"
    }
}
