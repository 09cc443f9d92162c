package com.belnovo.oops.fragments.tutorial

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R

class TutorialSecondFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_tutorial_second, container, false) as ViewGroup
        val content = rootView.findViewById<TextView>(R.id.content)

        // The text follows the shared flag, which the latest newInstance call sets for every
        // instance.
        if (isCustomer) {
            content.setText(R.string.tutorial_second)
        }
        else {
            content.setText(R.string.tutorial_second_rider)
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
         * These fields are static and shared. Creating another instance changes what earlier
         * instances show on their next onCreateView.
         */
        fun newInstance(context: Context, customer: Boolean): Fragment {
            mContext = context
            isCustomer = customer

            val f = TutorialSecondFragment()

            return f
        }
    }
}
