/*
 * Runs a step-by-step sign-up: an email step, a password step, a repeat-password step and a final
 * step for name, photo and place, each shown in one container and chosen by a position number. The
 * answers are kept in the activity's fields between steps. On finishing, it creates the Firebase
 * account (or, outside email mode, uploads the profile photo) and fills FirebaseManager's shared
 * ME user, writing it to the realtime database. Riders then go through ProofRegisterActivity and a
 * background proof-image upload before Stripe account creation. Other types go to Stripe customer
 * creation, whose customer id leads to CardAddActivity, and that result is stored and ends the
 * activity.
 */
package com.belnovo.oops.activities.signin

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.rider.ProofRegisterActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.fragments.signup.SignupDoneFragment
import com.belnovo.oops.fragments.signup.SignupEmailFragment
import com.belnovo.oops.fragments.signup.SignupPasswordFragment
import com.belnovo.oops.fragments.signup.SignupRePasswordFragment
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.ProofImages
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User
import com.belnovo.oops.payment.CardAddActivity
import com.belnovo.oops.payment.CustomSource
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.facebook.login.LoginManager
import com.firebase.client.Firebase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.belbezo.android.ProgressHUD

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import retrofit2.Call
import retrofit2.Response

class SignupActivity : AppCompatActivity(), SignupEmailFragment.OnSignupEmailListener, SignupPasswordFragment.OnSignupPasswordListener, SignupRePasswordFragment.OnSignupRePasswordListener, SignupDoneFragment.OnSignupDoneListener{

    /**
     * Log tag, used by onDestroy and by showFragment when no fragment matches a position.
     */
    val TAG: String? = SignupActivity::class.java.name
    /**
     * Request codes that onActivityResult uses to tell the driver-registration result from the
     * card-entry result, so the two values must differ.
     */
    val REQUEST_REGISTER_DRIVER = 3001
    val REQUEST_REGISTER_PAYMENT = 3002
    /**
     * Step positions held in currentPosition; the done step is derived as 2 + 1 = 3, so the
     * positions run 0 to 3 with no gaps, which lets onBackPressed step back by decrementing.
     */
    private val FRAGMENT_SIGNUPEMAIL_TAG = 0
    private val FRAGMENT_SIGNUPPASSWORD_TAG = 1
    private val FRAGMENT_SIGNUPREPASSWORD_TAG = 2
    private val FRAGMENT_SIGNUPDONE_TAG = FRAGMENT_SIGNUPREPASSWORD_TAG + 1

    /**
     * Position of the step on screen. Only showFragment sets it, and onBackPressed lowers it
     * before calling showFragment again.
     */
    var currentPosition: Int = 0
    var mFragment: Fragment? = null
    /**
     * Holds one instance per step, keyed by each fragment's FRAGMENT_TAG, so moving back and forth
     * reuses the same fragment objects instead of creating new ones.
     */
    var mFragmentMap: MutableMap<String, Fragment>? = null
    /**
     * Password and email stay empty until the password and email steps report them; onBtnDone
     * refuses to go on while either is empty.
     */
    var mPassword: String? = ""
    var mEmail: String? = ""
    var mProgressDialog: ProgressHUD? = null
    /**
     * onCreate sets this to the email status. onBtnDone and onBackPressed branch on it, choosing
     * between the email flow and the social flows.
     */
    var signupType = 0
    /**
     * Profile photo bytes from the final step. An empty array is stored as null, so onBtnDone's
     * non-email branch skips the photo upload.
     */
    var byteData: ByteArray? = null
    var firstName: String? = ""
    var lastName: String? = ""
    /**
     * Place, proof images and car details are replaced by the driver-registration result before
     * onBtnDone runs, then copied into ME by signedUp or signedUpSocial.
     */
    var googlePlace = GooglePlace()
    var proofImages = ProofImages()
    var carModel: String? = ""
    var carNumber: String? = ""

    /**
     * Builds all four step fragments up front with this activity as their listener, clears email
     * and password, and opens at the email step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        signupType = PrefUtils.STATUS_LOGGED_IN_EMAIL

        // The map must be filled before showFragment runs, because showFragment looks fragments up
        // with the non-null assertion on this map.
        mFragmentMap = HashMap()
        mFragmentMap?.put(SignupEmailFragment.FRAGMENT_TAG, SignupEmailFragment.newInstance(this))
        mFragmentMap?.put(SignupPasswordFragment.FRAGMENT_TAG, SignupPasswordFragment.newInstance(this))
        mFragmentMap?.put(SignupRePasswordFragment.FRAGMENT_TAG, SignupRePasswordFragment.newInstance(this))
        mFragmentMap?.put(SignupDoneFragment.FRAGMENT_TAG, SignupDoneFragment.newInstance(this))

        mEmail = ""
        mPassword = ""

        showFragment(FRAGMENT_SIGNUPEMAIL_TAG, false)
    }

    /**
     * Uploads up to ten proof images to Firebase Storage on a background thread and writes their
     * download URLs into ME.proofImages. Then, back on the main thread, it saves ME and starts
     * Stripe setup. mUploadedImages counts finished entries, and every entry adds one, whether it
     * is skipped as remote, uploaded or failed. It is an inner class so it can read the activity's
     * proofImages and contentResolver.
     */
    inner class ImageUploadProcessOperation : AsyncTask<String, Void, String>() {

        val activity get() = this@SignupActivity
        /**
         * Atomic because the storage listeners increment it on callback threads while
         * doInBackground reads it; reaching mPaths.size (ten) ends the wait.
         */
        val mUploadedImages = AtomicInteger()
        var progressDialog: ProgressDialog? = null
        var mPaths: ArrayList<Uri> = ArrayList()

        /**
         * Runs on the main thread once doInBackground returns. With no network it only shows the
         * connection check, so neither the user record nor Stripe setup happens on that path.
         */
        override fun onPostExecute(result: String) {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
            mUploadedImages.set(0)
            if (!Utils.isNetworkAvailable(this@SignupActivity)) {
                Utils.checkConnection(this@SignupActivity)
            } else {

                // Marks the customer terms as accepted in preferences before the record is saved.
                PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_CUSTOMER_TERMS, true)

                //save the rider
                val childUpdates = HashMap<String, Any?>()
                // Writes the whole ME map at /TBL_USER/userId, so the download URLs gathered by
                // the listeners replace the empty ProofImages that signedUp or signedUpSocial
                // wrote earlier.
                childUpdates[String.format("/%s/%s", DBInfo.TBL_USER, FirebaseManager.instance?.ME?.userId)] = FirebaseManager.instance?.ME?.toMap()
                val databaseReference = FirebaseDatabase.getInstance().reference
                databaseReference.updateChildren(childUpdates)

                // Riders get a Stripe account through StripeAccountCallback, which receives this
                // task; any other user type goes to createStripeCustomer.
                if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
                    //create stripe account
                    showProgressHUD("")
                    StripeAPIClient.createStripeAccount(FirebaseManager.instance?.ME?.userEmail, StripeAccountCallback(this))
                } else {
                    //create stripe customer
                    createStripeCustomer()
                }
            }

        }

        /**
         * Runs on the main thread before doInBackground. It shows a spinner that cannot be
         * dismissed by the user and builds mPaths in a fixed order. Each entry's list index
         * becomes its storage name, for example vehicleregister0 at index 2 becomes "image2",
         * which UploadOnSuccessListener maps back to vehicleregister0.
         */
        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@SignupActivity, android.app.AlertDialog.THEME_HOLO_LIGHT)
            progressDialog!!.setMessage("Uploading driver information...")
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.show()

            mUploadedImages.set(0)

            mPaths.add(Uri.parse(proofImages.license0))
            mPaths.add(Uri.parse(proofImages.license1))
            mPaths.add(Uri.parse(proofImages.vehicleregister0))
            mPaths.add(Uri.parse(proofImages.vehicleregister1))
            mPaths.add(Uri.parse(proofImages.insurance0))
            mPaths.add(Uri.parse(proofImages.insurance1))
            mPaths.add(Uri.parse(proofImages.vehicle0))
            mPaths.add(Uri.parse(proofImages.vehicle1))
            mPaths.add(Uri.parse(proofImages.vehicle2))
            mPaths.add(Uri.parse(proofImages.vehicle3))

            // ME gets a fresh ProofImages so that the only fields set are those written by
            // UploadOnSuccessListener after a successful upload.
            val newProof = ProofImages()
            FirebaseManager.instance?.ME?.proofImages = newProof

        }

        /**
         * Starts one upload per local entry and counts remote entries as done at once. It then
         * waits until the count reaches the list size or the network drops.
         */
        override fun doInBackground(vararg params: String): String {
            for (i in mPaths.indices) {
                val urlPath = mPaths[i]
                // Only local images are uploaded; remote ones are counted as done
                if (urlPath != null && !URLUtil.isHttpUrl(urlPath.toString()) && !URLUtil.isHttpsUrl(urlPath.toString())) {

                    // The storage name comes from the list index, for example index 7 gives
                    // "image7", which later maps to vehicle1.
                    val path = "image" + i

                    var bitmap: Bitmap? = null

                    // If decoding the image fails, bitmap stays null and the raw file is uploaded
                    // with putFile instead of recompressed bytes.
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, urlPath)
                    } catch (e: Exception) {}

                    // Objects go under TBL_STORAGE_SPOT/userId/imageN.jpg, so uploading again for
                    // the same user and index overwrites the earlier object.
                    val storageReference = FirebaseStorage.getInstance().getReference(DBInfo.TBL_STORAGE_SPOT).child(String.format("/%s/%s.jpg", FirebaseManager.instance?.ME?.userId, path))
                    val storageMetadata = StorageMetadata.Builder().setContentType("image/jpeg").build()

                    var uploadTask: UploadTask
                    if (bitmap != null) {
                        val baos = ByteArrayOutputStream()
                        // Decoded images are re-encoded as JPEG at quality 90 before upload,
                        // matching the image/jpeg content type in the metadata.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                        val data = baos.toByteArray()
                        uploadTask = storageReference.putBytes(data, storageMetadata)
                    } else {
                        uploadTask = storageReference.putFile(urlPath, storageMetadata)
                    }
                    // Each upload ends in one of these two listeners, and both add one to
                    // mUploadedImages, so the wait loop can finish whether the upload succeeds or
                    // fails.
                    uploadTask.addOnSuccessListener(UploadOnSuccessListener(path))
                            .addOnFailureListener(UploadOnFailureListener())

                } else {
                    mUploadedImages.incrementAndGet()
                }
            }

            // Wait until every upload has finished or the network is gone
            while (mUploadedImages.get() < mPaths.size && Utils.isNetworkAvailable(this@SignupActivity)) {}

            // The result string is not read by onPostExecute; the upload outcomes live in
            // ME.proofImages.
            return ""
        }

        override fun onProgressUpdate(vararg values: Void) {
        }

        /**
         * Maps a storage name back to its ProofImages field by a contains test. With ten entries
         * the names run from image0 to image9, so each name matches exactly one branch.
         */
        internal inner class UploadOnSuccessListener(var path: String) : OnSuccessListener<UploadTask.TaskSnapshot> {

            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                val downloadUrl: String = taskSnapshot.downloadUrl!!.toString()
                val uploadedProof = FirebaseManager.instance?.ME?.proofImages

                if (path.contains("image0")) {
                    uploadedProof?.license0 = downloadUrl
                } else if (path.contains("image1")) {
                    uploadedProof?.license1 = downloadUrl
                } else if (path.contains("image2")) {
                    uploadedProof?.vehicleregister0 = downloadUrl
                } else if (path.contains("image3")) {
                    uploadedProof?.vehicleregister1 = downloadUrl
                } else if (path.contains("image4")) {
                    uploadedProof?.insurance0 = downloadUrl
                } else if (path.contains("image5")) {
                    uploadedProof?.insurance1 = downloadUrl
                } else if (path.contains("image6")) {
                    uploadedProof?.vehicle0 = downloadUrl
                } else if (path.contains("image7")) {
                    uploadedProof?.vehicle1 = downloadUrl
                } else if (path.contains("image8")) {
                    uploadedProof?.vehicle2 = downloadUrl
                } else if (path.contains("image9")) {
                    uploadedProof?.vehicle3 = downloadUrl
                }

                // The count rises only after the URL is stored, so when the wait loop sees the
                // full count the URLs are already in ME.
                mUploadedImages.incrementAndGet()
            }

        }

        /**
         * A failed upload still counts as finished so the wait can end; its field keeps the
         * default from the fresh ProofImages.
         */
        internal inner class UploadOnFailureListener : OnFailureListener {
            override fun onFailure(exception: Exception) {
                mUploadedImages.incrementAndGet()
            }
        }

    }

    /**
     * Signs out of the older Firebase client, Facebook and the Google API client, clears
     * FirebaseManager, signs out of Firebase auth, stores the logged-out status, then cancels the
     * activity.
     */
    private fun socialLogOut() {
        if (FirebaseAuth.getInstance() != null) {
                val firebase = Firebase("https://app-database.example")
                firebase.unauth()
                LoginManager.getInstance().logOut()

                FirebaseManager.instance?.googleApiClient?.disconnect()

                FirebaseManager.instance?.clear()


                FirebaseAuth.getInstance().signOut()

                PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)

            setResult(RESULT_CANCELED)
            finish()

        }
    }

    /**
     * Final submit, called straight from onSignupPhoto for non-riders and after a successful
     * driver registration for riders. Email mode creates the auth account and hands the result to
     * OnBtnDoneCompleteListener. Other modes upload byteData under TBL_STORAGE_USER/uid.jpg and
     * call signedUpSocial with the URL, or with an empty string when there is no photo or the
     * upload fails.
     */
    fun onBtnDone() {
        // This check applies to every signupType, so a social sign-up also needs a non-empty email
        // and password here.
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mPassword)) {
            Toast.makeText(applicationContext, "Please restart Oops application", Toast.LENGTH_SHORT).show()
            return
        }
        showProgressHUD("")
        if (signupType == PrefUtils.STATUS_LOGGED_IN_EMAIL) {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(mEmail!!, mPassword!!)
                    .addOnCompleteListener(OnBtnDoneCompleteListener())
        } else {
            if (byteData != null) {
                val metadata = StorageMetadata.Builder()
                        .setContentType("image/jpeg")
                        .build()
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.getReference(DBInfo.TBL_STORAGE_USER)
                val uploadTask = storageRef.child(FirebaseAuth.getInstance().currentUser?.uid +".jpg").putBytes(byteData!!, metadata)
                uploadTask.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                        hideProgressHUD()
                        // The HUD is hidden before signedUpSocial runs, because the paths it
                        // starts show their own progress.
                        signedUpSocial(firstName!!, lastName!!, ""+ taskSnapshot?.downloadUrl)
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: java.lang.Exception) {
                        hideProgressHUD()
                        // A failed photo upload does not stop sign-up; the user is saved with no
                        // new photo URL.
                        signedUpSocial(firstName!!, lastName!!, "")
                    }
                })
            } else {
                hideProgressHUD()
                signedUpSocial(firstName!!, lastName!!, "")
            }

        }
    }

    /**
     * Fills the ME object that already exists, without creating it or setting its id, email, log
     * type or device token. It then saves ME and the email entry, and continues to the proof-image
     * upload or to Stripe depending on UserType.
     */
    fun signedUpSocial(firstName: String, lastName: String, photoUrl: String) {
        // An empty URL leaves whatever photo ME already has.
        if (!TextUtils.isEmpty(photoUrl)) {
            FirebaseManager.instance?.ME?.photoUrl = photoUrl
        }
        FirebaseManager.instance?.ME?.firstName = firstName
        FirebaseManager.instance?.ME?.lastName = lastName
        FirebaseManager.instance?.ME?.userAddress = googlePlace.name
        FirebaseManager.instance?.ME?.city = googlePlace.cityNow
        FirebaseManager.instance?.ME?.postalCode = googlePlace.postalCode

        FirebaseManager.instance?.ME?.userType = UserType.userType
        FirebaseManager.instance?.ME?.proofImages = ProofImages()
        FirebaseManager.instance?.ME?.googlePlace = googlePlace
        FirebaseManager.instance?.ME?.carNumber = carNumber
        FirebaseManager.instance?.ME?.carModel = carModel
        // Riders start as not accepted and every other type as accepted; the rider value is set
        // here and stays unchanged in the rest of the sign-up flow.
        if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
            FirebaseManager.instance?.ME?.accepted = false
        } else {
            FirebaseManager.instance?.ME?.accepted = true
        }

        val childUpdates = HashMap<String, Any?>()
        // Both paths go into one updateChildren call, so the user node and the TBL_EMAIL entry are
        // written in a single multi-location update.
        childUpdates[String.format("/%s/%s", DBInfo.TBL_USER, FirebaseManager.instance?.ME?.userId)] = FirebaseManager.instance?.ME?.toMap()
        childUpdates[String.format("/%s/%s/%s", DBInfo.TBL_EMAIL, FirebaseManager.instance?.ME?.userId, DBInfo.TBL_EMAIL)] = mEmail!!
        val databaseReference = FirebaseDatabase.getInstance().reference
        databaseReference.updateChildren(childUpdates)

        // Riders upload proof images next, and the task then starts Stripe setup itself; others
        // accept terms and create the Stripe customer here.
        if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
            val op = ImageUploadProcessOperation()
            op.execute("")
        } else {

            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_CUSTOMER_TERMS, true)
            createStripeCustomer()
        }
    }

    /**
     * Builds ME for a newly created email account. It creates the User if none exists, fills
     * identity, place, car and device token, saves it, then continues as signedUpSocial does.
     */
    fun signedUp(user: FirebaseUser, firstName: String, lastName: String, photoUrl: String) {
        // The token falls back to an empty string when FirebaseInstanceId returns null, so ME
        // never stores a null token from this method.
        var token: String? = ""
        if (FirebaseInstanceId.getInstance() != null) {
            token = FirebaseInstanceId.getInstance().token
            if (token == null)
                token = ""
        }
        if (FirebaseManager.instance?.ME == null)
            FirebaseManager.instance?.ME = User()
        FirebaseManager.instance?.ME?.userId = user.uid
        FirebaseManager.instance?.ME?.photoUrl = photoUrl
        FirebaseManager.instance?.ME?.userEmail = mEmail!!
        FirebaseManager.instance?.ME?.firstName = firstName
        FirebaseManager.instance?.ME?.lastName = lastName
        FirebaseManager.instance?.ME?.userAddress = googlePlace.name
        FirebaseManager.instance?.ME?.city = googlePlace.cityNow
        FirebaseManager.instance?.ME?.postalCode = googlePlace.postalCode

        FirebaseManager.instance?.ME?.userType = UserType.userType
        FirebaseManager.instance?.ME?.googlePlace = googlePlace
        // The log type is always the email status here, whatever signupType holds.
        FirebaseManager.instance?.ME?.logType = PrefUtils.STATUS_LOGGED_IN_EMAIL
        FirebaseManager.instance?.ME?.proofImages = ProofImages()
        FirebaseManager.instance?.ME?.carNumber = carNumber
        FirebaseManager.instance?.ME?.carModel = carModel
        FirebaseManager.instance?.ME?.deviceToken = token
        if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
            FirebaseManager.instance?.ME?.accepted = false
        } else {
            FirebaseManager.instance?.ME?.accepted = true
        }

        val childUpdates = HashMap<String, Any?>()
        // The keys use user.uid directly, which signedUp has just copied into ME.userId, so both
        // writes land under the new account.
        childUpdates[String.format("/%s/%s", DBInfo.TBL_USER, user.uid)] = FirebaseManager.instance?.ME?.toMap()
        childUpdates[String.format("/%s/%s/%s", DBInfo.TBL_EMAIL, user.uid, DBInfo.TBL_EMAIL)] = mEmail
        val databaseReference = FirebaseDatabase.getInstance().reference
        databaseReference.updateChildren(childUpdates)

        if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
            val op = ImageUploadProcessOperation()
            op.execute("")
        } else {

            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_CUSTOMER_TERMS, true)
            createStripeCustomer()
        }
    }

    /**
     * In email mode, step 0 cancels the activity, and any other step resets the current fragment
     * and goes back one position. Social modes log out on the done step and otherwise ask before
     * leaving with RESULT_OK. Any other mode cancels.
     */
    override fun onBackPressed() {
        if (signupType == PrefUtils.STATUS_LOGGED_IN_EMAIL) {
            if (currentPosition == FRAGMENT_SIGNUPEMAIL_TAG) {
                setResult(RESULT_CANCELED)
                finish()
            } else if (currentPosition == FRAGMENT_SIGNUPDONE_TAG + 1) {
                AlertFactory.showAlert(this@SignupActivity, "Warning", "Are you sure you want to cancel registration?", "Yes", "No", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog?.dismiss()
                        setResult(RESULT_CANCELED)
                        finish()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog?.dismiss()

                    }

                    override fun onClickDone(dialog: AlertDialog) {

                    }
                })
            } else {
                // The fragment being left gets initialize() before the step index drops.
                if (mFragment is SignupPasswordFragment) {
                    (mFragment as SignupPasswordFragment).initialize()
                } else if (mFragment is SignupRePasswordFragment) {
                    (mFragment as SignupRePasswordFragment).initialize()
                }else if (mFragment is SignupDoneFragment) {
                    (mFragment as SignupDoneFragment).initialize()
                }
                // For example, from the repeat-password step at position 2 this shows the password
                // step at position 1.
                currentPosition--
                showFragment(currentPosition, false)
            }
        } else {
            // Only the done step logs the social user out; on any other step the dialog ends the
            // activity with RESULT_OK instead of cancelling.
            if (signupType == PrefUtils.STATUS_LOGGED_IN_FACEBOOK || signupType == PrefUtils.STATUS_LOGGED_IN_GOOGLE) {
                if (currentPosition == (FRAGMENT_SIGNUPDONE_TAG)) {
                    socialLogOut()
                } else {
                    AlertFactory.showAlert(this@SignupActivity, "Warning", "Are you sure you want to cancel setup your stripe account?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog?.dismiss()
                            setResult(RESULT_OK)
                            finish()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog?.dismiss()

                        }

                        override fun onClickDone(dialog: AlertDialog) {

                        }
                    })
                }
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }

    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Asks Stripe, through StripeAPIClient, for a customer tied to mEmail. If it succeeds with a
     * non-empty id, the id is stored at TBL_STRIPE/userId/customer_id and CardAddActivity opens
     * for REQUEST_REGISTER_PAYMENT. A failed call, an error response or an empty id each show the
     * same alert and leave the activity open.
     */
    fun createStripeCustomer() {
        showProgressHUD("")
        StripeAPIClient.createCustomer(mEmail, "Create customer for " + mEmail, object : retrofit2.Callback<StripeService.CustomResponse> {
            override fun onFailure(call: Call<StripeService.CustomResponse>?, t: Throwable?) {
                hideProgressHUD()
                AlertFactory.showAlert(this@SignupActivity, "Sign up", "Failed to create stripe customer. Please contact support team")
            }

            override fun onResponse(call: Call<StripeService.CustomResponse>?, response: Response<StripeService.CustomResponse>?) {
                hideProgressHUD()
                if (response?.isSuccessful == true) {
                    val customId = response?.body()?.customId

                    if (TextUtils.isEmpty(customId)) {
                        AlertFactory.showAlert(this@SignupActivity, "Sign up", "Failed to create stripe customer. Please contact support team")

                    } else {
                        val database = FirebaseDatabase.getInstance()
                        database.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.ME?.userId + "/customer_id").setValue(customId)

                        val intent = Intent(this@SignupActivity, CardAddActivity::class.java)
                        startActivityForResult(intent, REQUEST_REGISTER_PAYMENT)
                    }
                } else {
                    AlertFactory.showAlert(this@SignupActivity, "Sign up", "Failed to create stripe customer. Please contact support team")

                }

            }

        })

    }

    /**
     * Sets currentPosition, looks up the fragment for that position, registers this activity as
     * its listener and replaces the container's content. For an unknown position the index still
     * changes, but only an error is logged.
     */
    fun showFragment(position: Int, isPushed: Boolean) {

        mFragment = null
        currentPosition = position

        if (position == FRAGMENT_SIGNUPEMAIL_TAG) {
            mFragment = mFragmentMap!![SignupEmailFragment.FRAGMENT_TAG]
            (mFragment as SignupEmailFragment).setOnSignupEmailListener(this)
        } else if (position == FRAGMENT_SIGNUPPASSWORD_TAG) {
            mFragment = mFragmentMap!![SignupPasswordFragment.FRAGMENT_TAG]
            (mFragment as SignupPasswordFragment).setOnSignupPasswordListener(this)
        } else if (position == FRAGMENT_SIGNUPREPASSWORD_TAG) {
            // The repeat-password step gets the stored password so it can compare the second
            // entry; onNextRePassword sets mPassword before this position is shown.
            mFragment = mFragmentMap!![SignupRePasswordFragment.FRAGMENT_TAG]
            (mFragment as SignupRePasswordFragment).setPassword(mPassword!!)
            (mFragment as SignupRePasswordFragment).setOnSignupRePasswordListener(this)
        } else if (position == FRAGMENT_SIGNUPDONE_TAG) {
            mFragment = mFragmentMap!![SignupDoneFragment.FRAGMENT_TAG]
            (mFragment as SignupDoneFragment).setOnSignupDoneListener(this)
        }

        if (null != mFragment) {
            val fm = fragmentManager
            val ft = fm.beginTransaction()
            // The replace is not added to the back stack, so the system back key reaches
            // onBackPressed instead of popping a fragment.
            ft?.replace(R.id.signup_fragment, mFragment)?.commit()

        } else {
            Log.e(TAG, "Error in creating fragment")
        }
    }

    /**
     * Keeps the email from the first step and moves to the password step.
     */
    override fun onNextPassword(email: String) {
        mEmail = email
        showFragment(FRAGMENT_SIGNUPPASSWORD_TAG, true)
    }

    /**
     * The fragments' back buttons all go through onBackPressed, so the back rules live in one
     * place.
     */
    override fun onBackSignupEmail() {
        onBackPressed()
    }

    override fun onBackSignup() {
        onBackPressed()
    }

    /**
     * Keeps the first password entry; the next step checks the repeat entry against it.
     */
    override fun onNextRePassword(password: String) {
        mPassword = password
        showFragment(FRAGMENT_SIGNUPREPASSWORD_TAG, true)
    }

    override fun onNextDone() {
        showFragment(FRAGMENT_SIGNUPDONE_TAG, true)
    }

    override fun onBackSignupDone() {
      onBackPressed()
    }

    /**
     * Stores the final-step answers. Riders go to ProofRegisterActivity, whose result comes back
     * under REQUEST_REGISTER_DRIVER, and everyone else submits at once.
     */
    override fun onSignupPhoto(firstName: String, lastName: String, googlePlace: GooglePlace, bytes: ByteArray) {
        byteData = bytes.takeIf { it.isNotEmpty() }
        this.firstName = firstName
        this.lastName = lastName
        this.googlePlace = googlePlace
        if (TextUtils.equals(UserType.userType, UserType.USER_RIDER)) {
            //open register driver
            val intent = Intent(this, ProofRegisterActivity::class.java)
            intent.putExtra(IntentExtra.PROOFIMAGE_SIGNUP, true)
            startActivityForResult(intent, REQUEST_REGISTER_DRIVER)
        } else {
            onBtnDone()
        }

    }

    /**
     * Only checks again after the request and shows a hint to open app settings when access is
     * still missing; nothing retries the action that asked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Utils.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertFactory.showAlert(this, "", "Check your permissions in Settings -> Apps -> \nOops -> Permissions")
            }
        } else if (requestCode == Utils.PERMISSIONS_REQUEST_PHOTO) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AlertFactory.showAlert(this, "", "Check your permissions in Settings -> Apps -> \nOops -> Permissions")
            }
        }
    }

    /**
     * A card result saves the source id, secret, last4 and brand under the StripeModel table,
     * writes the customer and source ids onto the user node, and mirrors them into stripeModel and
     * ME. A driver result shows a message and, on success, reloads the registration data and
     * submits.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_REGISTER_PAYMENT) {
            val extra = data?.getExtras()
            // A missing card, or a cancel, only shows a toast; the code below still finishes the
            // activity with RESULT_OK.
            if (extra != null && resultCode == Activity.RESULT_OK) {
                val cardItem = extra.getParcelable<Parcelable>(IntentExtra.CARD_ITEM)
                val cardSource = cardItem as? CustomSource
                val customerId = data?.getStringExtra(IntentExtra.CUSTOMER_ID)
                if (cardSource != null) {
                    val database = FirebaseDatabase.getInstance()
                    val databaseReference = database.reference

                    // Each value is written to its own child path, so these are separate writes
                    // rather than one update.
                    databaseReference.child(StripeModel.TABLE_NAME + "/" + FirebaseManager.instance?.getMyUserId() + "/sourceIds/token").setValue(cardSource.sourceId)
                    databaseReference.child(StripeModel.TABLE_NAME + "/" + FirebaseManager.instance?.getMyUserId() + "/secrets/token").setValue(cardSource.secretId)
                    databaseReference.child(StripeModel.TABLE_NAME + "/" + FirebaseManager.instance?.getMyUserId() + "/last4").setValue(cardSource.last4)
                    databaseReference.child(StripeModel.TABLE_NAME + "/" + FirebaseManager.instance?.getMyUserId() + "/brand").setValue(cardSource.brand)

                    databaseReference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPECUSTOMID).setValue(customerId)
                    databaseReference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPESOURCEID).setValue(cardSource.sourceId)

                    FirebaseManager.instance?.stripeModel?.sourceIds?.put("token", cardSource.sourceId)
                    FirebaseManager.instance?.stripeModel?.secrets?.put("token", cardSource.secretId)
                    FirebaseManager.instance?.stripeModel?.last4 = cardSource.last4
                    FirebaseManager.instance?.stripeModel?.brand = cardSource.brand

                    FirebaseManager.instance?.ME?.stripeSourceId = cardSource.sourceId
                    FirebaseManager.instance?.ME?.stripeCustomId = customerId!!
                }


            } else {
                Toast.makeText(applicationContext, "You should add a card to pay service", Toast.LENGTH_SHORT).show()
            }

            // Riders are logged out after the card step, while other types leave with their
            // session still signed in.
            val userType = FirebaseManager.instance?.ME?.userType
            if (TextUtils.equals(userType, UserType.USER_RIDER)) {

                logOut()
            }

            setResult(Activity.RESULT_OK)
            finish()

        } else if (requestCode == REQUEST_REGISTER_DRIVER) {
            // The message and the success flag are chosen from resultCode, and the dialog's done
            // button acts on them.
            var description = ""
            var isSuccess = false
            if (resultCode == Activity.RESULT_OK) {
                description = "Thanks for applying. We'll notify you right away\nonce we have reviewed your application."
                isSuccess = true
            } else {
                description = "Sorry, you should register your driver and vehicle licenses."
                isSuccess = false
            }
            AlertFactory.showAlertDone(this, "Alert", description, "Ok", "", object : AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {

                }

                override fun onClickNo(dialog: AlertDialog) {
                }

                override fun onClickDone(dialog: AlertDialog) {
                    dialog?.dismiss()
                    // The result data is read only on success. Missing parcelables fall back to
                    // empty ProofImages and GooglePlace objects before onBtnDone runs.
                    if (isSuccess) {
                        proofImages = data?.extras?.getParcelable<ProofImages>(IntentExtra.PROOFIMAGE_ITEM)?: ProofImages()
                        googlePlace = data?.extras?.getParcelable<GooglePlace>(IntentExtra.GOOGLEPLACE_ITEM)?: GooglePlace()
                        carModel = data?.getStringExtra("carmodel")
                        carNumber = data?.getStringExtra("carnumber")

                        onBtnDone()
                    }
                }

            })
        }
    }

    /**
     * Signs out of Google sign-in (its errors are ignored), Facebook and the Google API client,
     * clears FirebaseManager, then signs out of Firebase auth and the older client. Finally it
     * stores the logged-out status and the empty user type in preferences.
     */
    fun logOut() {
        try {
            val gso = GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID").requestEmail().build()
            val gClient = GoogleSignIn.getClient(this, gso);
            gClient.signOut()
        } catch (e: Exception) {}

        LoginManager.getInstance().logOut()
        FirebaseManager.instance?.googleApiClient?.disconnect()
        FirebaseManager.instance?.clear()

        FirebaseAuth.getInstance().signOut()
        val firebase = Firebase("https://app-database.example")
        firebase.unauth()

        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)
    }



    /**
     * Dismisses any HUD already showing before opening a new one, so this single field always
     * refers to the only HUD on screen.
     */
    private fun showProgressHUD(text: String) {
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
            mProgressDialog = null
        }
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog!!.show()
    }

    /**
     * Does nothing when no HUD is showing, so the callbacks can call it without knowing whether
     * one was opened.
     */
    internal fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
            mProgressDialog = null
        }
    }

    /**
     * Handles the result of creating the email account. On success it passes the task to
     * SignupCompleteListener with this activity. On failure it picks a message by exception type
     * and shows it in an alert.
     */
    internal inner class OnBtnDoneCompleteListener : OnCompleteListener<AuthResult> {
        override fun onComplete(task: Task<AuthResult>) {
            hideProgressHUD()
            if (task.isSuccessful) {
                SignupCompleteListener(this@SignupActivity).onComplete(task)
            } else {
                var errMessage = "Error in login"
                try {
                    // Throwing the task's exception again lets the catch clauses pick the message
                    // by type; any other type shows the exception's own message.
                    throw task.exception!!
                } catch (eam: FirebaseAuthWeakPasswordException) {
                    errMessage = "Your password must contain at least 6 characters"
                } catch (eam: FirebaseAuthInvalidCredentialsException) {
                    errMessage = "Your email address is invalid"
                } catch (eam: FirebaseAuthUserCollisionException) {
                    errMessage = "Email address is already in use by another account"
                } catch (eam: Exception) {
                    errMessage = task.exception!!.message.toString()
                }

                AlertFactory.showAlert(this@SignupActivity, "Warning", errMessage)
            }

        }
    }

}
