/*
 * Shows one applicant's profile for an admin to review and accept or decline. The User arrives as
 * a parcelable in the intent extras. onCreate looks up the views into fields, and bindData then
 * fills them with the name, avatar, car details, address and ten proof images. A single click
 * listener sends each view to an action. Accept writes a flag into the user's Firebase record and
 * closes the screen. Decline writes a different flag, pushes a notification through
 * NotifyRetrofitFactory, shows a progress HUD until the callback returns, and then closes.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.activities.ImageFullscreenActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.User
import com.belnovo.oops.stripe.NotifyRetrofitFactory
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.ApplicantImageView
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase
import com.belbezo.android.ProgressHUD
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplicantViewActivity : AppCompatActivity(), View.OnClickListener {
	/**
	 * Set only from the intent extras in onCreate; when it stays null the activity finishes before
	 * any view is bound.
	 */
	var user: User? = null	
	
	/**
	 * Each of these ten image views is paired with one proofImages field, and the same pairing is
	 * used in bindData for display and in onClick for the fullscreen path.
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
	 * Holds at most one visible HUD; it is null whenever none is shown.
	 */
	var mProgressDialog: ProgressHUD? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		setContentView(R.layout.activity_admin_applicantview)

		if (intent != null) {
			val bundle: Bundle? = intent.extras
			if (bundle != null) {
				user = bundle.getParcelable<User>(IntentExtra.USER_PROFILE)
			}
		}
		
		// Finishing here skips all view lookups, so the view fields stay null and bindData is
		// never reached.
		if (user == null) {
			Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
			finish()
			
		} else {
			
			val ivBack = findViewById<ImageView>(R.id.applicantview_back)
			ivBack.setOnClickListener(this)
			
			val tvTitle = findViewById<TextView>(R.id.applicantview_title)
			tvTitle.text = user?.name
			
			val ivAvatar = findViewById<ImageView>(R.id.applicantview_avatar)
			if (TextUtils.isEmpty(user?.photoUrl)) {
				ivAvatar.setImageResource(R.drawable.img_user)
			} else {
				Glide.with(applicationContext)
						.load(user?.photoUrl)
						.error(R.drawable.img_user)
						.fallback(R.drawable.img_user)
						.into(ivAvatar)
			}
			
			val vDone = findViewById<View>(R.id.applicantview_done)
			vDone.setOnClickListener(this)
			
			val vCancel = findViewById<View>(R.id.applicantview_cancel)
			vCancel.setOnClickListener(this)
			
			// These lookups must run before bindData, which reads the fields through ?. calls and
			// would leave any still-null view untouched without error.
			carModel = findViewById<TextView>(R.id.applicantview_carmodel)
			carNumber = findViewById<TextView>(R.id.applicantview_carnumber)
			licenseDFront = findViewById<ApplicantImageView>(R.id.applicantview_license_front)
			licenseDBack = findViewById<ApplicantImageView>(R.id.applicantview_license_back)
			licenseVFront = findViewById<ApplicantImageView>(R.id.applicantview_vehicle_front)
			licenseVBack = findViewById<ApplicantImageView>(R.id.applicantview_vehicle_back)
			insurance1 = findViewById<ApplicantImageView>(R.id.applicantview_insurance_front)
			insurance2 = findViewById<ApplicantImageView>(R.id.applicantview_insurance_back)
			vehicle1 = findViewById<ApplicantImageView>(R.id.applicantview_vehicle1)
			vehicle2 = findViewById<ApplicantImageView>(R.id.applicantview_vehicle2)
			vehicle3 = findViewById<ApplicantImageView>(R.id.applicantview_vehicle3)
			vehicle4 = findViewById<ApplicantImageView>(R.id.applicantview_vehicle4)
			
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
			
			
			location = findViewById<TextView>(R.id.applicantview_location)
			
			bindData()
		}
		
	}
	
	/**
	 * Every registered view routes here; ids not matched below fall through the when and do
	 * nothing.
	 */
	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.applicantview_back -> onBackPressed()
			R.id.applicantview_done -> {
				
				// Writes true at the path TBL_USER/userId/USER_ACCEPTED; the write is not awaited,
				// and the screen closes immediately after starting it.
				FirebaseDatabase.getInstance()
						.reference
						.child(DBInfo.TBL_USER + "/" + user?.userId + "/" + DBInfo.USER_ACCEPTED)
						.setValue(true)
				
				finish()
			}
			R.id.applicantview_cancel -> {
				decline()
			}
			// Each view id maps to the same proofImages field that bindData loaded into that view,
			// so the tapped thumbnail opens its own image.
			R.id.applicantview_license_front -> viewFullScreen(user?.proofImages?.license0)
			R.id.applicantview_license_back -> viewFullScreen(user?.proofImages?.license1)
			R.id.applicantview_vehicle_front -> viewFullScreen(user?.proofImages?.vehicleregister0)
			R.id.applicantview_vehicle_back -> viewFullScreen(user?.proofImages?.vehicleregister1)
			R.id.applicantview_insurance_front -> viewFullScreen(user?.proofImages?.insurance0)
			R.id.applicantview_insurance_back -> viewFullScreen(user?.proofImages?.insurance1)
			R.id.applicantview_vehicle1 -> viewFullScreen(user?.proofImages?.vehicle0)
			R.id.applicantview_vehicle2 -> viewFullScreen(user?.proofImages?.vehicle1)
			R.id.applicantview_vehicle3 -> viewFullScreen(user?.proofImages?.vehicle2)
			R.id.applicantview_vehicle4 -> viewFullScreen(user?.proofImages?.vehicle3)
			
		}
	}
	

	/**
	 * A null or empty path shows a warning alert instead of opening the viewer; otherwise the path
	 * is passed under the "image_path" extra.
	 */
	fun viewFullScreen(path: String?) {
		if (TextUtils.isEmpty(path)) {
			AlertFactory.showAlert(this, "Warning", "Empty Image")
		} else {
			val intent = Intent(this, ImageFullscreenActivity::class.java)
			intent.putExtra("image_path", path)
			startActivity(intent)
		}
	}
	
	/**
	 * Reads only the in-memory user, so it shows the values carried in the intent, not a fresh
	 * read from the database.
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
		
		carModel?.text = user?.carModel
		carNumber?.text = user?.carNumber
		location?.text = user?.userAddress
		
	}
	
	/**
	 * Does nothing when the device token is null or empty: no flag is written, no notification is
	 * sent, and the screen stays open.
	 */
	fun decline() {
		if (!TextUtils.isEmpty(user?.deviceToken)) {
			
			FirebaseDatabase.getInstance()
					.reference
					.child(DBInfo.TBL_USER + "/" + user?.userId + "/" + DBInfo.USER_DECLIEND)
					.setValue(true)
			
			// The HUD blocks the screen while the request runs; both callbacks hide it and finish
			// the activity. The !! operators cannot fail because a non-empty token implies both
			// user and token are non-null.
			showProgressHUD("")
			NotifyRetrofitFactory.sendNotification(user!!.deviceToken!!, "Decline", "Unfortunately, at present your application has been declined, please contact us for more information", object : Callback<ResponseBody> {
				
				override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
					Toast.makeText(this@ApplicantViewActivity.applicationContext, "Failed to send notification", Toast.LENGTH_SHORT).show()
					
					this@ApplicantViewActivity.hideProgressHUD()
					finish()
				}
				
				// isSuccessful is true only for HTTP 2xx codes, and only that case shows the
				// success toast. Any other code is reported like a network failure.
				override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
					
					if (response?.isSuccessful == true) {
						Toast.makeText(this@ApplicantViewActivity.applicationContext, "Succeed to send notification", Toast.LENGTH_SHORT).show()
					} else {
						Toast.makeText(this@ApplicantViewActivity.applicationContext, "Failed to send notification", Toast.LENGTH_SHORT).show()
					}
					this@ApplicantViewActivity.hideProgressHUD()
					
					// Logs the error body and status code after the HUD is hidden.
					Log.e("ApplicantViewActivity", "response - " + response?.errorBody()?.string() + " - " + response?.code())
					finish()
				}
			})
		}
	}

	
	/**
	 * Dismisses any HUD already showing before creating a new one, so only the latest is tracked
	 * in mProgressDialog.
	 */
	fun showProgressHUD(text: String) {
		
		if (mProgressDialog != null) {
			mProgressDialog?.dismiss()
		}
		
		mProgressDialog = ProgressHUD.show(this, text, true)
		mProgressDialog?.show()
		
	}
	
	/**
	 * Clearing the field after dismissing makes repeated calls harmless no-ops.
	 */
	fun hideProgressHUD() {
		if (mProgressDialog != null) {
			mProgressDialog?.dismiss()
			mProgressDialog = null
		}
	}
}
