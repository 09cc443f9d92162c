/*
 * Screens such as CustomerActivity extend this so they can call BaseFragment's static checks with
 * themselves as the argument and get back whatever those checks return.
 */
package com.belnovo.oops.activities

import android.support.v7.app.AppCompatActivity

import com.belnovo.oops.fragments.BaseFragment

/**
 * The banned and accepted checks of BaseFragment, for activities.
 */
open class BaseActivity : AppCompatActivity() {

    fun checkBanned() = BaseFragment.checkBanned(this)

    fun accepted() = BaseFragment.accepted(this)
}
