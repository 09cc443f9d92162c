package com.belnovo.oops.fragments.tutorial

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R

class TutorialThirdFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_tutorial_third, container, false) as ViewGroup
        val content = rootView.findViewById<TextView>(R.id.content)

        // The text reflects the shared flag from the latest newInstance call, not a value stored
        // on this instance.
        if (isCustomer) {
            content.setText(R.string.tutorial_third)
        }
        else {
            content.setText(R.string.tutorial_third_rider)
        }

        return rootView
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)
    }

    companion object {
        var mContext: Context? = null
        var isCustomer: Boolean = true

        /**
         * Static fields are shared, so the last call decides the text for every instance created
         * afterwards.
         */
        fun newInstance(context: Context, customer: Boolean): Fragment {

            mContext = context
            isCustomer = customer

            val f = TutorialThirdFragment()

            return f
        }
    }
}
