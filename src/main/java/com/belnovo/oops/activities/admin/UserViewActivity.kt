/*
 * Shows a user profile passed in the intent and lets an admin ban or unban customers and riders.
 * onCreate reads the parcelled User under USER_PROFILE, fills the email, name, address, title and
 * avatar, and labels the operation button from the user type and current banned flag. A click on
 * that button writes the opposite banned value straight to the user's node in Firebase, then
 * closes. The label and the write both read the same loaded copy, so the action taken matches the
 * label that was shown.
 */
package com.belnovo.oops.activities.admin

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase

class UserViewActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Copy taken from the intent; its banned flag is not re-read from the database while the
     * screen is open.
     */
    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_userview)

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                user = bundle.getParcelable(IntentExtra.USER_PROFILE)
            }
        }

        if (user == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            // finish only marks the activity to close, so the rest of onCreate still runs and the
            // safe calls below handle a missing user.
            finish()
        }

        val ivBack = findViewById<ImageView>(R.id.userview_back)
        ivBack.setOnClickListener(this)

        val tvEmail = findViewById<TextView>(R.id.userview_email)
        tvEmail.text = user?.userEmail

        val tvName = findViewById<TextView>(R.id.userview_name)
        tvName.text = user?.name

        val tvAddress = findViewById<TextView>(R.id.userview_address)
        tvAddress.text = user?.userAddress

        val tvTitle = findViewById<TextView>(R.id.userview_title)
        tvTitle.text = user?.name

        val ivAvatar = findViewById<ImageView>(R.id.userview_avatar)
        // A null or empty URL shows the bundled placeholder with no network load; otherwise Glide
        // uses the same image if the load fails.
        if (TextUtils.isEmpty(user?.photoUrl)) {
            ivAvatar.setImageResource(R.drawable.img_user)
        } else {
            Glide.with(applicationContext)
                    .load(user?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        }

        val vDone = findViewById<View>(R.id.userview_done)
        vDone.setOnClickListener(this)

        val tvOperation = findViewById<TextView>(R.id.userview_operation)
        // A customer with banned false gets "Ban this Customer", and with banned true gets "Unban
        // this Customer".
        if (TextUtils.equals(UserType.USER_CUSTOMER, user?.userType)) {
            // This branch is reached only when userType matched, so user is non-null and the cast
            // cannot fail.
            if (user?.banned as Boolean) {
                tvOperation.text = "Unban this Customer"
            } else {
                tvOperation.text = "Ban this Customer"
            }
        } else if (TextUtils.equals(UserType.USER_RIDER, user?.userType)) {
            if (user?.banned as Boolean) {
                tvOperation.text = "Unban this Rider"
            } else {
                tvOperation.text = "Ban this Rider"
            }
        } else {
            // Other user types only relabel the button, and a click only closes the screen.
            tvOperation.text = "Done"
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.userview_back -> onBackPressed()
            R.id.userview_done -> {
                if (!TextUtils.equals(UserType.USER_CUSTOMER, user?.userType) && !TextUtils.equals(UserType.USER_RIDER, user?.userType)) {
                    // Other types see "Done": nothing is flipped, the screen only closes.
                } else if (user?.banned as Boolean) {
                    val ref = FirebaseDatabase.getInstance().reference
                    // Writes only the banned child under TBL_USER/userId, leaving the other fields
                    // untouched; a banned user gets false here.
                    ref.child("${DBInfo.TBL_USER}/${user?.userId}/${DBInfo.USER_BANNED}").setValue(false)
                } else {
                    val ref = FirebaseDatabase.getInstance().reference
                    // Sets banned to true for an active customer or rider; other screens that
                    // filter on this field see the change.
                    ref.child("${DBInfo.TBL_USER}/${user?.userId}/${DBInfo.USER_BANNED}").setValue(true)
                }
                // Runs for every branch, and the database write is not awaited before the screen
                // closes.
                finish()
            }
            else -> {
            }
        }
    }
}
