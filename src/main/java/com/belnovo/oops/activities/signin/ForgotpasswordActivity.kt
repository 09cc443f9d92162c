/*
 * Lets a user ask Firebase Authentication to send a password reset email, then reports the outcome
 * to the calling screen through the activity result. onCreate wires the back arrow and the send
 * button to onClick, which routes them to onBackPressed or actionSendRecovery. actionSendRecovery
 * validates the typed address, shows a blocking spinner and sends the request. Both the success
 * and failure listeners hide the spinner before showing an alert. RESULT_CANCELED is set only when
 * the user picks "Sign up" after an unknown-email error, while back, a confirmed send and "Not
 * now" set RESULT_OK.
 */
package com.belnovo.oops.activities.signin

import android.app.Activity
import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.belnovo.oops.R
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException

class ForgotpasswordActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Shared by showProgressDialog and hideProgressDialog; null means no spinner currently exists.
     */
    var mProgressDialog: ProgressDialog? = null
    var editEmail: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgotpassword)
        val ivBack = findViewById<ImageView>(R.id.forgotpwd_back)
        ivBack.setOnClickListener(this)
        val tvDone = findViewById<View>(R.id.forgotpwd_button)
        tvDone.setOnClickListener(this)
        editEmail = findViewById(R.id.forgotpwd_edit_email)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.forgotpwd_back -> onBackPressed()
            R.id.forgotpwd_button -> actionSendRecovery()
        }
    }

    /**
     * Sets RESULT_OK before the default back handling finishes the screen, so backing out reads as
     * OK to the caller rather than as the sign-up choice.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    fun actionSendRecovery() {
        val email = editEmail?.text.toString()
        // A blank field stops here with an alert, and no request is sent.
        if (TextUtils.isEmpty(email)) {
            AlertFactory.showAlert(this@ForgotpasswordActivity, getString(R.string.error_title), "Please enter your email", "Ok", "", object : AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickDone(dialog: AlertDialog) {
                    dialog.dismiss()
                }
            })
            return
        }

        // The address format is checked locally, so malformed input never reaches Firebase.
        if (!Utils.isValidEmail(email)) {
            AlertFactory.showAlert(this@ForgotpasswordActivity, getString(R.string.error_title), "Email address is invalid", "Ok", "", object : AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickDone(dialog: AlertDialog) {
                    dialog.dismiss()
                }
            })
            return
        }
        // The spinner is neither cancelable nor dismissable by an outside touch, so it stays up
        // until one of the listeners below calls hideProgressDialog.
        showProgressDialog("Sending...")
        FirebaseAuth.getInstance().sendPasswordResetEmail(editEmail?.text?.toString()!!).addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(aVoid: Void?) {
                hideProgressDialog()
                AlertFactory.showAlert(this@ForgotpasswordActivity, getString(R.string.success_title), getString(R.string.reset_password_sucess), "Ok", "", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }

                    // Only the Done callback closes the screen after a successful send; the Yes
                    // and No callbacks leave the user on this screen.
                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                        this@ForgotpasswordActivity.setResult(Activity.RESULT_OK)
                        this@ForgotpasswordActivity.finish()
                    }
                })
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                hideProgressDialog()
                // An unknown or disabled account goes straight to the sign-up prompt. Other
                // failures are sorted by their message text: null or empty goes to warningReset, a
                // message containing "email" goes to warningEmail, and anything else goes to
                // warningReset. The match is case-sensitive, so a message mentioning only "Email"
                // falls to warningReset.
                if (e is FirebaseAuthInvalidUserException) {
                    warningEmail()
                } else {
                    val message = e.message
                    if (TextUtils.isEmpty(message)) {
                        warningReset()
                    } else {
                        if (message!!.contains("email")) {
                            warningEmail()
                        } else {
                            warningReset()
                        }
                    }
                }
            }

        })
    }

    /**
     * Shows a generic failure alert that only dismisses, keeping the screen open so the user can
     * retry.
     */
    private fun warningReset() {
        AlertFactory.showAlert(this@ForgotpasswordActivity, getString(R.string.error_title), getString(R.string.reset_password_fail), "Ok", "", object : AlertFactoryClickListener {
            override fun onClickYes(dialog: AlertDialog) {
                dialog.dismiss()
            }

            override fun onClickNo(dialog: AlertDialog) {
                dialog.dismiss()
            }

            override fun onClickDone(dialog: AlertDialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Reports the address as a problem and offers to sign up. "Sign up" finishes with
     * RESULT_CANCELED, "Not now" finishes with RESULT_OK, and the Done callback only closes the
     * alert.
     */
    private fun warningEmail() {
        AlertFactory.showAlert(this@ForgotpasswordActivity, getString(R.string.error_title), getString(R.string.error_email), "Sign up", "Not now", object : AlertFactoryClickListener {
            override fun onClickYes(dialog: AlertDialog) {
                dialog.dismiss()
                this@ForgotpasswordActivity.setResult(Activity.RESULT_CANCELED)
                this@ForgotpasswordActivity.finish()
            }

            override fun onClickNo(dialog: AlertDialog) {
                dialog.dismiss()
                this@ForgotpasswordActivity.setResult(Activity.RESULT_OK)
                this@ForgotpasswordActivity.finish()
            }

            override fun onClickDone(dialog: AlertDialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards, updating only its message.
     * Before Lollipop it uses the Holo light theme.
     */
    private fun showProgressDialog(message: String) {
        if (mProgressDialog == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mProgressDialog = ProgressDialog(this)
            } else {
                mProgressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            }
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setCanceledOnTouchOutside(false)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.setIndeterminate(true)
        }
        mProgressDialog?.setMessage(message)
        mProgressDialog?.show()
    }

    /**
     * Clearing the field after dismissing makes the next showProgressDialog build a fresh dialog.
     */
    fun hideProgressDialog() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }
}
