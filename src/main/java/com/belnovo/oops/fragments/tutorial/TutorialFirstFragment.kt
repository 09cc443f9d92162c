/*
 * Shows the first tutorial page with either the customer or the rider text. The choice comes from
 * a boolean that newInstance stores both in the fragment's arguments and in shared companion
 * fields. onCreateView reads only the arguments.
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

class TutorialFirstFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_tutorial_first, container, false) as ViewGroup
        var content = rootView.findViewById<TextView>(R.id.content)

        // The flag is read from this instance's arguments, so a recreated instance keeps it.
        if (arguments.getBoolean(IntentExtra.CUSTOMER, true)) {
            content.setText(R.string.tutorial_first)
        }
        else {
            content.setText(R.string.tutorial_first_rider)
        }

        return rootView
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // Only the first context seen is kept, so a later attach does not replace one already set
        // by newInstance or an earlier attach.
        if (mContext == null)
            mContext = context
    }

    companion object {
        var mContext: Context? = null
        var isCustomer: Boolean = true

        fun newInstance(context: Context, customer: Boolean): Fragment {
            val f = TutorialFirstFragment()
            // onCreateView reads this key with a default of true, so an instance built without
            // newInstance shows the customer text.
            f.arguments = Bundle().apply { putBoolean(IntentExtra.CUSTOMER, customer) }

            mContext = context
            isCustomer = customer

            return f
        }
    }
}
