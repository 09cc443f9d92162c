/*
 * Runs the sign-up step where the user retypes a password. Edits to the confirmation field go
 * through a text watcher, which compares them with a password kept in the companion object. That
 * password is cleared by newInstance and set by setPassword. The watcher updates the match
 * indicator and enables the next button only on an exact match. Clicks go to the listener, so
 * setPassword and setOnSignupRePasswordListener must run before the user types or taps.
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

class SignupRePasswordFragment: Fragment(), View.OnClickListener {

    companion object {
        val TAG = SignupRePasswordFragment::class.java.simpleName
        val FRAGMENT_TAG = "com_mobile_signup_repassword_fragment_tag"

        /**
         * Companion fields are static, so the stored password is shared by every instance of this
         * fragment.
         */
        private var mContext: Context? = null
        private var mPassword = ""

        /**
         * Clearing the password here means a new instance compares against an empty string until
         * setPassword runs.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context

            val f = SignupRePasswordFragment()
            mPassword = ""

            return f
        }
    }

    interface OnSignupRePasswordListener {
        fun onBackSignup()
        fun onNextDone()
    }

    private var matchIndicator: LoadingIndicator? = null
    private var editRePassword: EditText? = null
    private var btnNext: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_signup_repassword, container, false)
        matchIndicator = rootView.findViewById(R.id.signup_repassword_match)
        editRePassword = rootView.findViewById(R.id.signup_repassword_edit)

        val ivBack = rootView.findViewById<ImageView>(R.id.signup_repassword_back)
        ivBack.setOnClickListener(this)
        btnNext = rootView.findViewById<Button>(R.id.signup_repassword_button_next)
        btnNext!!.setOnClickListener(this)

        // The button starts disabled, and only enableNext, called from the watcher, turns it on.
        btnNext!!.isEnabled = false
        // mTextWatcher is declared further down, but it is a property initializer, so it already
        // exists when this view is built.
        editRePassword!!.addTextChangedListener(mTextWatcher)

        return rootView
    }

    // Updates the match indicator and the next button as the confirmation password is typed
    private val mTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable) {
            val password = editable.toString()

            // Example with a stored "abc": typing "ab" starts the indicator, "abc" shows success,
            // and clearing the field shows fail.
            if (!TextUtils.isEmpty(password)) {
                if(TextUtils.equals(mPassword, password))
                    matchIndicator!!.success()
                else
                    matchIndicator!!.start()
            } else
                matchIndicator!!.fail()

            // This also runs for empty text, so an empty field enables next only when the stored
            // password is empty too.
            enableNext(password)
        }
    }

    fun setPassword(password: String) {
        mPassword = password
    }

    private fun enableNext(password: String) {
        val isEnable = TextUtils.equals(mPassword, password)
        btnNext!!.isEnabled = isEnable
    }


    /**
     * Clearing the text fires afterTextChanged, which resets the indicator and the button. Before
     * onCreateView the field is null and nothing happens.
     */
    fun initialize() {
        if (editRePassword != null)
            editRePassword!!.setText("")
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.signup_repassword_back -> if (mListener != null)
                mListener!!.onBackSignup()

            // Next is forwarded only when the connection check on the host activity passes.
            // Otherwise the tap is ignored.
            R.id.signup_repassword_button_next -> if (Utils.checkConnection(activity))
                if (mListener != null)
                    mListener!!.onNextDone()
        }
    }

    var mListener: OnSignupRePasswordListener? = null

    fun setOnSignupRePasswordListener(listener: OnSignupRePasswordListener){
        mListener = listener
    }

}
