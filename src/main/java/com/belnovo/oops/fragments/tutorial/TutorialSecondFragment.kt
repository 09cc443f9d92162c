/*
 * Shows the second tutorial page with the customer or rider text. onCreateView chooses it from the
 * boolean that newInstance writes into the fragment's arguments. Each newInstance call also
 * overwrites the shared companion context and flag, so those hold only the values from the latest
 * call.
 */
package com.belnovo.oops.fragments.tutorial

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.constants.IntentExtra

class TutorialSecondFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_tutorial_second, container, false) as ViewGroup
        val content = rootView.findViewById<TextView>(R.id.content)

        // The flag is read from this instance's arguments, so a recreated instance keeps it.
        if (arguments.getBoolean(IntentExtra.CUSTOMER, true)) {
            content.setText(R.string.tutorial_second)
        }
        else {
            content.setText(R.string.tutorial_second_rider)
        }

        return rootView
    }

    /**
     * Only calls through, so the companion context changes only when newInstance runs.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)
    }

    companion object {
        var mContext: Context? = null
        var isCustomer: Boolean = true

        /**
         * These fields are static and shared; each instance keeps its own flag in its arguments.
         */
        fun newInstance(context: Context, customer: Boolean): Fragment {
            mContext = context
            isCustomer = customer

            val f = TutorialSecondFragment()
            // A missing key reads as true in onCreateView, so an instance created another way
            // falls back to the customer text.
            f.arguments = Bundle().apply { putBoolean(IntentExtra.CUSTOMER, customer) }

            return f
        }
    }
}
