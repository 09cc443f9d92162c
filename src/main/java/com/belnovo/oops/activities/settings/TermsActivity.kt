/*
 * Shows the terms text in the shared settings_text layout, the same layout the about and privacy
 * screens fill with their own strings.
 */
package com.belnovo.oops.activities.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.belnovo.oops.R

class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_text)
        findViewById<TextView>(R.id.settings_text).setText(R.string.settings_terms_text)
    }
}
