/*
 * Shows an admin one user's profile, passed in as a parcelable intent extra: name, avatar, car
 * model and number, address and ten proof images. The admin can also flip that user's banned flag
 * in Firebase Realtime Database. onCreate reads the user and finishes at once if it is missing;
 * otherwise it looks up the views, registers the activity as their click listener and calls
 * bindData to fill them. onClick sends each image view to viewFullScreen, which opens a fullscreen
 * activity for that image's path. The progress HUD helpers share mProgressDialog so that at most
 * one HUD is held at a time.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.ImageFullscreenActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.ApplicantImageView
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase
import com.belbezo.android.ProgressHUD

/**
 * The activity is its own click listener, so one onClick handles every clickable view and tells
 * them apart by view id.
 */
class DriverViewActivity : AppCompatActivity(), View.OnClickListener{
    /**
     * Set only in onCreate; later methods read it through safe calls, and onCreate finishes the
     * activity when it stays null.
     */
    var user: User? = null

    /**
     * These ten image views are assigned only when a user is present; bindData and onClick reach
     * them through safe calls.
     */
    var licenseDFront: ApplicantImageView? = null
    var licenseDBack: ApplicantImageView? = null
    var licenseVFront: ApplicantImageView? = null
    var licenseVBack: ApplicantImageView? = null
    var insurance1: ApplicantImageView? = null
    var insurance2: ApplicantImageView? = null
    var vehicle1: ApplicantImageView? = null
    var vehicle2: ApplicantImageView? = null
    var vehicle3: ApplicantImageView? = null
    var vehicle4: ApplicantImageView? = null

    var carModel: TextView? = null
    var carNumber: TextView? = null
    var location: TextView? = null
    /**
     * Replaced by showProgressHUD and cleared by hideProgressHUD.
     */
    var mProgressDialog: ProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_driverview)

        // A missing intent, missing extras or missing USER_PROFILE entry all leave user null and
        // lead to the finish branch below.
        if (intent != null) {
            val b = intent.extras
            if (b != null) {
                user = b.getParcelable(IntentExtra.USER_PROFILE)
            }
        }

        // finish() does not stop onCreate from running on, so all view setup sits in the else
        // branch and never touches a null user.
        if (user == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            // back button
            val ivBack = findViewById<ImageView>(R.id.driverview_back)
            ivBack.setOnClickListener(this)

            // title
            val tvTitle = findViewById<TextView>(R.id.driverview_title)
            tvTitle.text = user?.name

            // user avatar
            val ivAvatar = findViewById<ImageView>(R.id.driverview_avatar)
            // isEmpty is true for both null and "", so a missing URL shows the placeholder with no
            // load; Glide's error and fallback show the same placeholder when loading fails or the
            // model is null.
            if (android.text.TextUtils.isEmpty(user?.photoUrl)) {
                ivAvatar.setImageResource(R.drawable.img_user)
            } else {
                Glide.with(applicationContext).load(user?.photoUrl).error(R.drawable.img_user).fallback(R.drawable.img_user).into(ivAvatar)
            }

            val vDone = findViewById<View>(R.id.driverview_done)
            vDone.setOnClickListener(this)

            carModel = findViewById<TextView>(R.id.driverview_carmodel)
            carNumber = findViewById<TextView>(R.id.driverview_carnumber)

            // images
            licenseDFront = findViewById<ApplicantImageView>(R.id.driverview_license_front)
            licenseDBack = findViewById<ApplicantImageView>(R.id.driverview_license_back)
            licenseVFront = findViewById<ApplicantImageView>(R.id.driverview_vehicle_front)
            licenseVBack = findViewById<ApplicantImageView>(R.id.driverview_vehicle_back)
            insurance1 = findViewById<ApplicantImageView>(R.id.driverview_insurance_front)
            insurance2 = findViewById<ApplicantImageView>(R.id.driverview_insurance_back)

            vehicle1 = findViewById<ApplicantImageView>(R.id.driverview_vehicle1)
            vehicle2 = findViewById<ApplicantImageView>(R.id.driverview_vehicle2)
            vehicle3 = findViewById<ApplicantImageView>(R.id.driverview_vehicle3)
            vehicle4 = findViewById<ApplicantImageView>(R.id.driverview_vehicle4)

            licenseDFront?.setOnClickListener(this)
            licenseDBack?.setOnClickListener(this)
            licenseVFront?.setOnClickListener(this)
            licenseVBack?.setOnClickListener(this)
            insurance1?.setOnClickListener(this)
            insurance2?.setOnClickListener(this)
            vehicle1?.setOnClickListener(this)
            vehicle2?.setOnClickListener(this)
            vehicle3?.setOnClickListener(this)
            vehicle4?.setOnClickListener(this)

            location = findViewById<TextView>(R.id.driverview_location)

            // Must come after the lookups above, because bindData writes into the fields they
            // assign.
            bindData()

            // user ban/unban button
            val tvOperation = findViewById<TextView>(R.id.userview_operation)
            // The label states what the done button will do in onClick. For example, a banned
            // customer sees "Unban this Customer", an unbanned rider sees "Ban this Rider", and
            // any other type sees "Done". The cast requires banned to be set for these two types.
            if (android.text.TextUtils.equals(UserType.USER_CUSTOMER, user?.userType)) {
                if (user?.banned as Boolean) {
                    tvOperation.text = "Unban this Customer"
                } else {
                    tvOperation.text = "Ban this Customer"
                }
            } else if (android.text.TextUtils.equals(UserType.USER_RIDER, user?.userType)) {
                if (user?.banned as Boolean) {
                    tvOperation.text = "Unban this Rider"
                } else {
                    tvOperation.text = "Ban this Rider"
                }
            } else {
                tvOperation.text = "Done"
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.driverview_back -> {
                onBackPressed()
            }
            // For a customer or rider, this writes the opposite of the loaded banned flag to
            // TBL_USER/userId/USER_BANNED; a user loaded with banned true gets false. The activity
            // closes right after setValue is called and does not wait for the write to finish.
            R.id.driverview_done -> {
                val database = FirebaseDatabase.getInstance()
                val mDatabase = database.getReference()

                if (!TextUtils.equals(UserType.USER_CUSTOMER, user?.userType) && !TextUtils.equals(UserType.USER_RIDER, user?.userType)) {
                    // Other types see "Done": nothing is flipped, the screen only closes.
                } else if (user?.banned as Boolean) {
                    mDatabase.child("${DBInfo.TBL_USER}/${user?.userId}/${DBInfo.USER_BANNED}").setValue(false)
                } else {
                    mDatabase.child("${DBInfo.TBL_USER}/${user?.userId}/${DBInfo.USER_BANNED}").setValue(true)
                }

                finish()
            }
            // Each image view opens the same proofImages field that bindData showed in it, so both
            // mappings must change together.
            R.id.driverview_license_front -> {
                viewFullScreen(user?.proofImages?.license0)
            }
            R.id.driverview_license_back -> {
                viewFullScreen(user?.proofImages?.license1)
            }
            R.id.driverview_vehicle_front -> {
                viewFullScreen(user?.proofImages?.vehicleregister0)
            }
            R.id.driverview_vehicle_back -> {
                viewFullScreen(user?.proofImages?.vehicleregister1)
            }
            R.id.driverview_insurance_front -> {
                viewFullScreen(user?.proofImages?.insurance0)
            }
            R.id.driverview_insurance_back -> {
                viewFullScreen(user?.proofImages?.insurance1)
            }
            R.id.driverview_vehicle1 -> {
                viewFullScreen(user?.proofImages?.vehicle0)
            }
            R.id.driverview_vehicle2 -> {
                viewFullScreen(user?.proofImages?.vehicle1)
            }
            R.id.driverview_vehicle3 -> {
                viewFullScreen(user?.proofImages?.vehicle2)
            }
            R.id.driverview_vehicle4 -> {
                viewFullScreen(user?.proofImages?.vehicle3)
            }
        }
    }

    /**
     * A null or empty path shows a warning alert and keeps this screen open. Any other path is
     * passed to ImageFullscreenActivity under the "image_path" extra.
     */
    fun viewFullScreen(path: String?) {
        if (TextUtils.isEmpty(path)) {
            AlertFactory.showAlert(this, "Warning", "Empty Image")
        } else {
            val i = Intent(this, ImageFullscreenActivity::class.java)
            i.putExtra("image_path", path)
            startActivity(i)
        }
    }

    /**
     * Copies the loaded user into the views. When proofImages is null, every image view receives
     * null, and the text fields receive whatever value the user holds, null included.
     */
    fun bindData() {
        licenseDFront?.setImageData(user?.proofImages?.license0)
        licenseDBack?.setImageData(user?.proofImages?.license1)
        licenseVFront?.setImageData(user?.proofImages?.vehicleregister0)
        licenseVBack?.setImageData(user?.proofImages?.vehicleregister1)
        insurance1?.setImageData(user?.proofImages?.insurance0)
        insurance2?.setImageData(user?.proofImages?.insurance1)
        vehicle1?.setImageData(user?.proofImages?.vehicle0)
        vehicle2?.setImageData(user?.proofImages?.vehicle1)
        vehicle3?.setImageData(user?.proofImages?.vehicle2)
        vehicle4?.setImageData(user?.proofImages?.vehicle3)
        carModel?.setText(user?.carModel)
        carNumber?.setText(user?.carNumber)
        location?.setText(user?.userAddress)
    }

    /**
     * Dismisses any HUD still held before showing a new one, so repeated calls do not stack
     * dialogs.
     */
    fun showProgressHUD(text: String) {
        if(mProgressDialog != null) mProgressDialog!!.dismiss()
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog?.show()
    }

    /**
     * Dismisses and forgets the current HUD; when none is held, the call does nothing.
     */
    fun hideProgressHUD() {
        if(mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }
}
