/*
 * First step of email sign-up. The host sets an OnSignupEmailListener. The Next button validates
 * the typed email and calls onNextPassword with the trimmed email only when it is valid and the
 * connection check passes. The back arrow calls onBackSignupEmail. Until a listener is set, both
 * taps do nothing.
 */
package com.belnovo.oops.fragments.signup

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.belnovo.oops.R
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory

class SignupEmailFragment : Fragment(), View.OnClickListener {

    private var editEmail: EditText? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_signup_email, container, false)

        this.editEmail = rootView.findViewById(R.id.signup_email_edit)

        val btnNext = rootView.findViewById<Button>(R.id.signup_email_button_next)
        btnNext.setOnClickListener(this)

        val ivBack = rootView.findViewById<ImageView>(R.id.signup_email_back)
        ivBack.setOnClickListener(this)

        return rootView
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.signup_email_button_next -> {
                val email = editEmail!!.text.toString().trim()
                // An invalid email gets the same alert as on the sign-in screen and stays here.
                if (!Utils.isValidEmail(email)) {
                    AlertFactory.showAlert(activity, getString(R.string.error_title), "Please type valid email")
                } else if (Utils.checkConnection(activity)) {
                    mListener?.onNextPassword(email)
                }
            }

            R.id.signup_email_back -> mListener?.onBackSignupEmail()
        }
    }

    /**
     * Set by the host; it stays null until then.
     */
    var mListener: OnSignupEmailListener? = null

    fun setOnSignupEmailListener(listener: OnSignupEmailListener) {
        this.mListener = listener
    }

    interface OnSignupEmailListener {

        fun onNextPassword(email: String)

        fun onBackSignupEmail()
    }

    companion object {

        val FRAGMENT_TAG = "com_mobile_signup_email_fragment_tag"

        /**
         * context is unused, and every call makes a fresh fragment with no listener attached.
         */
        fun newInstance(context: Context): Fragment = SignupEmailFragment()
    }
}
