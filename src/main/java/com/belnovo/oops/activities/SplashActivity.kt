/*
 * Shows the splash layout, then after a 100 ms delay reads the stored login status from PrefUtils
 * and opens WelcomeActivity. It finishes itself so that back navigation does not return to the
 * splash.
 */
package com.belnovo.oops.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import com.belnovo.oops.R
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.utils.PrefUtils

class SplashActivity : AppCompatActivity() {

    companion object {
        private val SPLASH_TIME_OUT = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Handler().postDelayed(Runnable {
            // If PrefUtils has no instance, the result is null and control falls to the else
            // branch.
            var loginType = PrefUtils.getInstance()?.getInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
            if (loginType != null && loginType == PrefUtils.STATUS_LOGGED_OUT) {
                intent = Intent(this, WelcomeActivity::class.java)
                startActivity(intent)
            } else {
                intent = Intent(this, WelcomeActivity::class.java)
                startActivity(intent)
            }
            finish()
        }, SPLASH_TIME_OUT.toLong())
    }

    /**
     * Only forwards to the superclass; no result is handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
