/*
 * Password step of a signup flow: a text watcher re-checks the typed password on every edit,
 * updates four rule indicators (length, digit, uppercase, lowercase) and turns the Next button on
 * or off. Taps on Next and on the back image go to a listener that the host sets. onCreateView
 * must run before any text change, because the watcher and enableNext use the view fields with !!.
 */
package com.belnovo.oops.fragments.signup

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.belnovo.oops.R
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.LoadingIndicator

class SignupPasswordFragment : Fragment(), View.OnClickListener {

    private var editPassword: EditText? = null
    private var lengthIndicator: LoadingIndicator? = null
    private var numberIndicator: LoadingIndicator? = null
    private var upperIndicator: LoadingIndicator? = null
    private var lowerIndicator: LoadingIndicator? = null
    private var btnNext: Button? = null

    /**
     * Each indicator is set to success when its rule holds and to start when it does not, while
     * empty text sets all four to fail.
     */
    private val mTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable) {
            val password = editable.toString()
            if (!TextUtils.isEmpty(password)) {
                if (password.length >= 6) {
                    this@SignupPasswordFragment.lengthIndicator!!.success()
                } else {
                    this@SignupPasswordFragment.lengthIndicator!!.start()
                }

                if (Utils.containsNumber(password)) {
                    this@SignupPasswordFragment.numberIndicator!!.success()
                } else {
                    this@SignupPasswordFragment.numberIndicator!!.start()
                }

                val tempLower = password.toLowerCase()
                // Uppercase is found by comparing the text to its lowercased copy. "abc1" equals
                // its lowercase form, so this is false, while "aBc1" differs, so it is true.
                // Digits and symbols have no case and never change the result.
                val hasUppercase = !(password == tempLower)
                if (hasUppercase) {
                    this@SignupPasswordFragment.upperIndicator!!.success()
                } else {
                    this@SignupPasswordFragment.upperIndicator!!.start()
                }

                val tempUpper = password.toUpperCase()
                val hasLowercase = !(password == tempUpper)
                if (hasLowercase) {
                    this@SignupPasswordFragment.lowerIndicator!!.success()
                } else {
                    this@SignupPasswordFragment.lowerIndicator!!.start()
                }
            } else {
                this@SignupPasswordFragment.lengthIndicator!!.fail()
                this@SignupPasswordFragment.numberIndicator!!.fail()
                this@SignupPasswordFragment.upperIndicator!!.fail()
                this@SignupPasswordFragment.lowerIndicator!!.fail()
            }

            // This runs for empty text too, so clearing the field also disables Next.
            this@SignupPasswordFragment.enableNext(password)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_signup_password, container, false)

        this.editPassword = rootView.findViewById(R.id.signup_password_edit)

        this.lengthIndicator = rootView.findViewById(R.id.signup_password_length)
        this.numberIndicator = rootView.findViewById(R.id.signup_password_number)
        this.upperIndicator = rootView.findViewById(R.id.signup_password_uppercase)
        this.lowerIndicator = rootView.findViewById(R.id.signup_password_lowercase)

        this.btnNext = rootView.findViewById(R.id.signup_password_button_next)
        this.btnNext!!.setOnClickListener(this)
        this.btnNext!!.setEnabled(false)

        this.editPassword!!.addTextChangedListener(this.mTextWatcher)

        val ivBack = rootView.findViewById(R.id.signup_password_back) as ImageView
        ivBack.setOnClickListener(this)

        return rootView
    }

    /**
     * The same checks are worked out again here, plus Utils.containsCharacter, which no indicator
     * shows. All four indicators can read success while Next stays disabled if that extra check
     * fails. For example, "Abc123" has length 6, a digit, an uppercase and a lowercase letter, so
     * it enables Next only if containsCharacter also returns true.
     */
    private fun enableNext(password: String) {
        val lower = password.toLowerCase()
        val hasUppercase = !(password == lower)
        val upper = password.toUpperCase()
        val hasLowercase = !(password == upper)

        val enabled = (password.length >= 6 && Utils.containsCharacter(password)
                && Utils.containsNumber(password)
                && hasUppercase && hasLowercase)

        this.btnNext!!.setEnabled(enabled)
    }

    /**
     * Resets the step for reuse. The null checks let it be called before onCreateView, and
     * setText("") triggers the watcher, which marks every indicator as failed.
     */
    fun initialize() {
        if (this.editPassword != null) {
            this.editPassword!!.setText("")
        }

        if (this.btnNext != null) {
            this.btnNext!!.setEnabled(false)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.signup_password_button_next -> {
                // When Utils.checkConnection returns false, the tap does nothing here, and the
                // password is not passed on.
                if (Utils.checkConnection(activity)) {
                    if (this.mListener != null) {
                        mListener!!.onNextRePassword(editPassword!!.text.toString())
                    }
                }
            }

            R.id.signup_password_back -> if (this.mListener != null) {
                mListener!!.onBackSignup()
            }
        }
    }

    /**
     * Until a host sets this, taps on Next and back are ignored.
     */
    var mListener: OnSignupPasswordListener? = null

    fun setOnSignupPasswordListener(listener: OnSignupPasswordListener) {
        this.mListener = listener
    }

    interface OnSignupPasswordListener {

        fun onBackSignup()

        fun onNextRePassword(password: String)
    }

    companion object {

        val FRAGMENT_TAG = "com_mobile_signup_password_fragment_tag"

        private var mContext: Context? = null

        /**
         * The context is kept in a companion field that every instance shares, and each call
         * replaces it. The fragment is returned with no arguments bundle.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return SignupPasswordFragment()
        }
    }
}
