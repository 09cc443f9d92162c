/*
 * Shows another user's profile (avatar and full name) from a User passed in the intent, then keeps
 * it current by listening to that user's record in Firebase Realtime Database. onCreate reads the
 * extra, wires the back, report and message views to onClick, attaches the listener and binds the
 * passed-in data once. Each later database change replaces selectedUser and binds again. The
 * report and message views open ReportActivity or ChatViewActivity carrying selectedUser, and
 * onDestroy detaches the listener from the same stored query.
 */
package com.belnovo.oops.activities.customer

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.ReportActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.User
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView

class CDetailProfileActivity : BaseActivity(), View.OnClickListener {

    var ivAvatar: CircleImageView? = null
    var tvName: TextView? = null

    /**
     * Set first from the intent extra, then replaced by each database snapshot; bindData and
     * onClick both read it.
     */
    var selectedUser: User? = null
    /**
     * Kept so onDestroy can remove the listener from the same reference it was added to.
     */
    var query: Query? = null

    /**
     * Replaces selectedUser with the stored record only when the node exists; a missing node
     * leaves the intent copy on screen.
     */
    val userProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (dataSnapshot?.exists()!!) {
                this@CDetailProfileActivity.selectedUser = dataSnapshot.getValue(User::class.java)!!

                this@CDetailProfileActivity.bindData()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cdetailprofile)

        intent?.let {
            intent.extras?.let {bundle ->
                selectedUser = bundle.getParcelable(IntentExtra.USER_PROFILE)
            }

        }

        if (selectedUser == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            this.finish()
        }

        // Initialize Views
        val ivBack: ImageView = findViewById(R.id.cdetailprofile_back)
        ivBack.setOnClickListener(this)

        // Handle click event on Report
        val ivReport: ImageView = findViewById(R.id.cdetailprofile_report)
        ivReport.setOnClickListener(this)

        // Handle click event on Message
        val vMessage: View = findViewById(R.id.cdetailprofile_message)
        vMessage.setOnClickListener(this)

        ivAvatar = findViewById(R.id.cdetailprofile_avatar)
        tvName = findViewById(R.id.cdetailprofile_title)

        // Single path string: for userId u42 the child is the user table name followed by /u42.
        query = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER + "/" + selectedUser?.userId)
        query?.addValueEventListener(userProfileListener)

        // Binds the intent copy right away so the screen is filled before the first snapshot
        // arrives.
        bindData()
    }


    /**
     * Loads photoUrl through Glide with img_user as both error and fallback image; a null or empty
     * URL sets img_user directly. The title joins first and last name with a space, and a null
     * part shows as the text null.
     */
    fun bindData() {
        if (!TextUtils.isEmpty(selectedUser?.photoUrl)) {
            Glide.with(this)
                    .load(selectedUser?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar!!)
        } else {
            ivAvatar?.setImageResource(R.drawable.img_user)
        }

        tvName?.text = "${selectedUser?.firstName} ${selectedUser?.lastName}"
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cdetailprofile_back -> {
                onBackPressed()
            }
            R.id.cdetailprofile_report -> {
                // The report screen opens only when checkBanned() returns false.
                if (!this.checkBanned()) {
                    var intent = Intent(this, ReportActivity::class.java)
                    val bundle = Bundle()
                    bundle.putParcelable(IntentExtra.USER_PROFILE, selectedUser)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
            R.id.cdetailprofile_message -> {
                if (!this.checkBanned()) {
                    var intent = Intent(this, ChatViewActivity::class.java)
                    val bundle = Bundle()
                    // The chat screen receives the user under CHATVIEW_USER, not the USER_PROFILE
                    // key the report screen uses.
                    bundle.putParcelable(IntentExtra.CHATVIEW_USER, selectedUser)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Removing the listener first stops later snapshots from calling bindData on a destroyed
        // activity.
        query?.removeEventListener(userProfileListener)
        super.onDestroy()
    }
}
