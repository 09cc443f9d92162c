/*
 * Admin settings screen whose back control and profile row both route through onClick by view id;
 * the profile row opens AdminEditActivity so the admin can edit their own details, and back
 * returns to the previous screen.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.belnovo.oops.R

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_settings)

        val ivBack = findViewById<ImageView>(R.id.adminsettings_back)
        ivBack.setOnClickListener(this)

        val vProfile = findViewById<View>(R.id.adminsettings_profile)
        vProfile.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.adminsettings_back -> onBackPressed()
            // Starts the edit screen on top of this one, so backing out of it returns here.
            R.id.adminsettings_profile -> {
                val profileIntent = Intent(this, AdminEditActivity::class.java)
                startActivity(profileIntent)
            }
            else -> {
            }
        }
    }
}
