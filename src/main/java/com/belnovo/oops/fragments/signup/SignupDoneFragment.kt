/*
 * Collects the last signup details: first and last name, agreement to the terms and an optional
 * avatar photo, which it hands to a listener. onCreateView fills the names from FirebaseManager's
 * ME, and a tap on the avatar opens a bottom sheet that starts the camera or the gallery picker.
 * Results come back through onActivityResult, go through the square crop, are scaled and stored in
 * byteData as JPEG bytes, and are shown with Glide. Next checks the names, then the connection,
 * then the terms checkbox, and calls onSignupPhoto. createImageFile sets mCurrentPhotoPath and
 * onCaptureImageResult reads it, and the static companion mContext serves every instance.
 */
package com.belnovo.oops.fragments.signup

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Geocoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.settings.PrivacyActivity
import com.belnovo.oops.activities.settings.TermsActivity
import com.belnovo.oops.activities.signin.SignupActivity
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cocosw.bottomsheet.BottomSheet
import com.soundcloud.android.crop.Crop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fragment that also handles the clicks of its own views, routing them in onClick by view id.
 */
class SignupDoneFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach by a hard cast, so attaching this fragment to any other activity throws
     * ClassCastException.
     */
    var mParentActivity: SignupActivity? = null
    var mActionSheet: BottomSheet? = null
    // Avatar
    var mImgUser: CircleImageView? = null
    /**
     * JPEG bytes of the chosen avatar. An empty array means no photo was chosen, and it is passed
     * as-is to onSignupPhoto.
     */
    var byteData: ByteArray = ByteArray(0)
    // Summary
    var mAvatarSummary: TextView? = null
    /**
     * Hidden once an avatar is shown, either from the profile photoUrl or from a picked or
     * captured image.
     */
    var vSummaryContainer: View? = null

    var btnNext: Button? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null

    /**
     * Passed unchanged to onSignupPhoto, and nothing in this class assigns a new value.
     */
    var googlePlace = GooglePlace()

    /**
     * Only cleared here, when a PLACE_PICKER_REQUEST result arrives.
     */
    var isOpenAutoPlace = false

    // Terms
    var checkTermsContainer: View? = null
    var checkTerms: AppCompatCheckBox? = null

    /**
     * Reading this property shows an alert as a side effect. All whitespace is removed before the
     * check, so a blank "   " fails while "Ann Marie" passes.
     */
    var isValidInformation = false
        get() {
            val firstName = Regex("\\s+").replace(editFirstName?.text.toString(), "")
            val lastName = Regex("\\s+").replace(editLastName?.text.toString(), "")

            // The error count is 0, 1 or 2 and picks the wording. First name "Bob" with last name
            // "  " gives 1, which selects the singular message.
            var cntError = 0
            if (TextUtils.isEmpty(firstName) || firstName.length < 1) {
                cntError++
            }

            if (TextUtils.isEmpty(lastName) || lastName.length < 1) {
                cntError++
            }

            var isValid = true

            if (cntError > 0) {
                val msg: String = if (cntError == 1) {
                    "We detected an error. Help me review your answer and try again."
                } else {
                    "We detected a few errors. Help me review your answers and try again."
                }

                // Needs mParentActivity, so onAttach must have run first.
                AlertFactory.showAlert(mParentActivity!!, "Warning", msg, "Ok", "", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {

                    }

                    override fun onClickNo(dialog: AlertDialog) {

                    }

                    // Only the Done callback dismisses the dialog; the yes and no callbacks do
                    // nothing.
                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })

                isValid = false
            }

            return isValid
        }

    /**
     * When no listener is set, the back and next actions end silently.
     */
    var mListener: OnSignupDoneListener? = null

    companion object {
        /**
         * Static and shared by all instances. newInstance stores the caller's context, onAttach
         * replaces it with the application context, and Glide and the Toast calls use it.
         */
        var mContext: Context? = null

        val FRAGMENT_TAG = "com_mobile_signup_done_fragment_tag"

        /**
         * Creates a fragment with no arguments; the only state it sets is the static context.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return SignupDoneFragment()
        }

        /**
         * onActivityResult tests these codes and the Crop library's codes in two separate if
         * chains, so one result can go through both.
         */
        val REQUEST_CAMERA_CONTENT = 1031
        val REQUEST_IMAGE_CONTENT = 1032
        val PLACE_PICKER_REQUEST = 1033
        val REQUEST_IMAGE_CROP = 1034
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast fails fast if the host is not a SignupActivity.
        mParentActivity = activity as SignupActivity
        mContext = mParentActivity!!.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the inflater is null, because the safe call yields null before the cast.
        var rootView = inflater?.inflate(R.layout.fragment_signup_done, container, false) as ViewGroup

        // Init menu dialog
        initMenuDialog()

        // Back button
        val ivBack = rootView.findViewById(R.id.signup_done_back) as ImageView
        // Each listener set with this goes to onClick, which switches on the view id.
        ivBack.setOnClickListener(this)
        // UserProfile
        mImgUser = rootView.findViewById(R.id.signup_done_avatar)
        mImgUser?.setOnClickListener(this)

        // Next button
        btnNext = rootView.findViewById(R.id.signup_done_button_next)
        btnNext?.setOnClickListener(this)

        // Terms
        checkTermsContainer = rootView.findViewById(R.id.signup_done_agree_container)
        checkTermsContainer?.setOnClickListener(this)

        checkTerms = rootView.findViewById(R.id.signup_done_checkbox)
        val tvTerms = rootView.findViewById(R.id.signup_done_terms) as TextView
        tvTerms.setOnClickListener(this)
        val tvPrivacy = rootView.findViewById(R.id.signup_done_privacy) as TextView
        tvPrivacy.setOnClickListener(this)

        // Summary
        mAvatarSummary = rootView.findViewById(R.id.signup_done_avatar_summary)
        vSummaryContainer = rootView.findViewById(R.id.signup_done_summary_container)

        editFirstName = rootView.findViewById(R.id.signup_done_firstname)
        editLastName = rootView.findViewById(R.id.signup_done_lastname)

        // Fields are cleared first, so a profile without names still shows empty inputs.
        mAvatarSummary?.visibility = View.VISIBLE
        editFirstName?.setText("")
        editLastName?.setText("")

        // With a signed-in profile, a non-empty photoUrl is loaded into the avatar with the
        // default image as error and fallback, and the summary is hidden. The names are copied
        // over whether or not there is a photo.
        if (FirebaseManager.instance?.ME != null) {
            if (!TextUtils.isEmpty(FirebaseManager.instance?.ME?.photoUrl)) {
                Glide.with(mContext)
                        .load(FirebaseManager.instance?.ME?.photoUrl)
                        .error(R.drawable.img_user)
                        .fallback(R.drawable.img_user)
                        .into(mImgUser)

                vSummaryContainer?.visibility = View.GONE
            }

            editFirstName?.setText(FirebaseManager.instance?.ME?.firstName)
            editLastName?.setText(FirebaseManager.instance?.ME?.lastName)
        } else {
            editFirstName?.setText("")
            editLastName?.setText("")
        }

        editFirstName?.requestFocus()

        return rootView
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.signup_done_back -> mListener?.onBackSignupDone()

            R.id.signup_done_avatar -> {
                // Show menu dialog
                showMenuDialog()
            }

            // The order matters: validation runs first and may show its alert, then
            // Utils.checkConnection, and only then actionSignup.
            R.id.signup_done_button_next -> {
                if (isValidInformation) {
                    if (Utils.checkConnection(activity)) {
                        actionSignup()
                    }
                }
            }

            // The whole row toggles the checkbox, so a tap on the label flips it too.
            R.id.signup_done_agree_container -> {
                if (checkTerms != null) {
                    // Uses !!, so this needs onCreateView to have set checkTerms.
                    checkTerms?.isChecked = !checkTerms?.isChecked!!
                }
            }

            R.id.signup_done_terms -> {
                val intent = Intent(activity, TermsActivity::class.java)
                startActivity(intent)
            }

            R.id.signup_done_privacy -> {
                val intent = Intent(activity, PrivacyActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Removes only leading and trailing whitespace and keeps inner spacing, so "  Ann  Marie "
     * becomes "Ann  Marie". The terms check comes after the name check in onClick, so a missing
     * agreement is reported only once the names pass.
     */
    private fun actionSignup() {
        // First name
        var firstName = editFirstName?.text.toString()

        // Trim left
        firstName = Regex("^\\s*").replaceFirst(firstName, "")

        // Trim right
        firstName = Regex("\\s++$").replace(firstName, "")

        // Last name
        var lastName = editLastName?.text.toString()

        // Trim left
        lastName = Regex("^\\s*").replaceFirst(lastName, "")

        // Trim right
        lastName = Regex("\\s++$").replace(lastName, "")

        // Throws if onCreateView has not run, because of the !! on a null checkbox.
        if (!checkTerms?.isChecked!!) {
            AlertFactory.showAlert(activity, "Warning", "You should agree Terms of Service and Privacy Policy to use this app.")
            return
        }

        // The listener receives the trimmed names, googlePlace and the current byteData, which may
        // be empty.
        if (mListener != null) {
            mListener?.onSignupPhoto(firstName, lastName, googlePlace, byteData)
        }
    }

    /**
     * Resets the avatar and names to the empty state. It leaves the checkbox, googlePlace and the
     * summary container untouched.
     */
    fun initialize() {
        mAvatarSummary?.visibility = View.VISIBLE
        byteData = ByteArray(0)
        mImgUser?.setImageBitmap(null)

        editFirstName?.setText("")
        editLastName?.setText("")
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Asks Geocoder for at most one address and returns its locality, or "" when none is found.
     * Geocoder can throw IOException, for example when the lookup service is unreachable.
     */
    @Throws(IOException::class)
    private fun getCityNameByCoordinates(lat: Double, lon: Double): String {
        val geoCoder = Geocoder(activity, Locale.getDefault())
        val addresses = geoCoder.getFromLocation(lat, lon, 1)

        var city = ""
        if (addresses != null && addresses.size > 0) {
            city = addresses[0].locality
        }

        return city
    }

    /**
     * Same lookup as getCityNameByCoordinates, returning the first address's postal code.
     */
    @Throws(IOException::class)
    private fun getPostCodeByCoordinates(lat: Double, lon: Double): String {
        val geoCoder = Geocoder(activity, Locale.getDefault())
        val addresses = geoCoder.getFromLocation(lat, lon, 1)

        var code = ""
        if (addresses != null && addresses.size > 0) {
            code = addresses[0].postalCode
        }

        return code
    }

    /**
     * The first chain handles this fragment's own request codes. The second chain reacts to the
     * Crop library's pick and crop results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CAMERA_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                onCaptureImageResult(data)
            }
        } else if (requestCode == REQUEST_IMAGE_CROP || requestCode == REQUEST_IMAGE_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                var bm: Bitmap? = null

                // Without a URI the image comes as a bitmap in the "data" extra. Otherwise the
                // file path is looked up through getPath and decoded with EXIF rotation applied.
                if (data?.data == null) {
                    bm = data?.extras?.getParcelable("data")
                } else {
                    val imageUri: Uri = data.data!!
                    bm = rotatePortrait(getPath(imageUri))
                }

                // The bitmap goes through Utils.scaleBitmap with 200 and is stored as JPEG at
                // quality 90. Disk and memory caching are off, so each new byte array is decoded
                // fresh instead of showing an earlier cached image.
                bm = Utils.scaleBitmap(bm, 200)

                if (bm != null) {
                    val stream = ByteArrayOutputStream()
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    byteData = stream.toByteArray()

                    Glide.with(mContext)
                            .load(byteData)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(mImgUser)

                    vSummaryContainer?.visibility = View.GONE
                }
            }
        } else if (requestCode == PLACE_PICKER_REQUEST) {
            isOpenAutoPlace = false
        }

        // A gallery pick from Crop.pickImage starts the crop. Any crop result, including a cancel,
        // goes to handleCrop, which acts only on success or RESULT_ERROR.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(if (data == null) null else data?.data)
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data)
        }
    }

    /**
     * Every crop writes to the same "cropped" file in the cache dir, overwriting the last one.
     * Starting it with this fragment makes the result return to onActivityResult as
     * Crop.REQUEST_CROP.
     */
    private fun beginCrop(source: Uri?) {
        val outputUri = Uri.fromFile(File(activity.cacheDir, "cropped"))
        Crop.of(source, outputUri).asSquare().start(mContext, this)
    }

    /**
     * Any failure while reading the crop output is caught and leaves thumbnail null, which leads
     * to the "Failed to create an image" toast. A successful crop is scaled, encoded and shown the
     * same way as in onActivityResult.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            var thumbnail: Bitmap? = null

            try {
                val uri = Crop.getOutput(result)
                thumbnail = rotatePortrait(uri.path!!)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            thumbnail = Utils.scaleBitmap(thumbnail, 200)

            if (thumbnail != null) {
                val stream = ByteArrayOutputStream()
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                byteData = stream.toByteArray()

                Glide.with(mContext)
                        .load(byteData)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(mImgUser)

                vSummaryContainer?.visibility = View.GONE
            } else {
                Toast.makeText(mContext, "Failed to create an image", Toast.LENGTH_SHORT).show()
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // The crop library reports its failure through a Throwable in the result intent.
            Toast.makeText(mContext, Crop.getError(result).message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the bitmap into the MediaStore images collection under the title "temp_file" and
     * parses the returned string into a content URI, so the crop step can read it.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "temp_file", null)
        return Uri.parse(path)
    }

    /**
     * Set by createImageFile before the camera starts, and read by onCaptureImageResult to find
     * the full-size photo.
     */
    var mCurrentPhotoPath = ""

    /**
     * Three cases are tried in turn. If the file at mCurrentPhotoPath exists, it is cropped
     * directly. Otherwise a URI in the intent is cropped, or else the thumbnail bitmap in the
     * "data" extra is saved to MediaStore to obtain a URI for cropping.
     */
    private fun onCaptureImageResult(data: Intent?) {
        var uri: Uri?
        val path = mCurrentPhotoPath

        val outImage = File(path)
        if (outImage.exists()) {
            val cropUri = Uri.fromFile(outImage)

            val outputUri = Uri.fromFile(File(activity.cacheDir, "cropped"))

            // The crop result returns as Crop.REQUEST_CROP and is handled by handleCrop.
            Crop.of(cropUri, outputUri).asSquare().start(mContext, this)
        } else {
            uri = data?.data

            if (uri == null) {
                // This case fits the camera intent started without EXTRA_OUTPUT, which returns
                // only a small bitmap in the extras.
                val thumbnail = data?.extras?.get("data") as? Bitmap
                if (thumbnail != null) {
                    // CALL THIS METHOD TO GET THE URI FROM THE BITMAP
                    uri = getImageUri(mContext!!, thumbnail)

                    beginCrop(uri)
                }
            } else {
                beginCrop(uri)
            }
        }
    }

    /**
     * Reads the EXIF orientation and maps ROTATE_90, 180 and 270 to that angle; all other values,
     * including mirrored ones, give 0, as does an EXIF read error. For example, ROTATE_90 on a
     * 4000x3000 image gives a 3000x4000 bitmap. A missing file returns null silently, while a file
     * that fails to decode shows a toast and returns null.
     */
    fun rotatePortrait(filepath: String): Bitmap? {
        val outImage = File(filepath)
        if (outImage.exists()) {
            val matrix = Matrix()
            var rotateangle = 0f

            try {
                val exif = ExifInterface(outImage.absolutePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotateangle = 90f
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotateangle = 180f
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotateangle = 270f
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            matrix.postRotate(rotateangle)

            val bitmap = BitmapFactory.decodeFile(filepath)
            return if (bitmap != null) {
                // Filtering is on (true), which smooths the pixels when they are transformed.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                        matrix, true)
            } else {
                Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show()
                null
            }
        }

        return null
    }

    /**
     * Resolves a content URI to a file path from the MediaStore DATA column of the first row. The
     * cursor is closed in finally, even when the query or the column lookup throws.
     */
    fun getPath(uri: Uri): String {
        var cursor: Cursor? = null
        try {
            val column = MediaStore.Images.Media.DATA
            val projection = arrayOf(column)
            cursor = activity.getContentResolver().query(uri, projection, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(column)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
    }

    /**
     * Makes a unique file named JPEG_ plus a yyyyMMdd_HHmmss timestamp plus the digits
     * createTempFile adds, ending in .jpg, in the app's external Pictures dir. The absolute path
     * is kept so that onCaptureImageResult can find the photo.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                mContext?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        )

        // Remember where the camera will write the photo
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Runs only when some app can handle the capture intent. The camera writes the full-size image
     * to the FileProvider URI, whose authority must match a provider declared in the manifest.
     */
    private fun captureImage() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(mContext?.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Toast.makeText(mContext, "Failed to create an image", Toast.LENGTH_SHORT).show()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(mContext!!,
                        "com.belnovo.oops.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_CONTENT)
            }
        }
    }

    /**
     * Builds the sheet once in onCreateView. The camera option needs both storage and camera
     * permissions, and the gallery option needs storage only. When a permission is missing, a
     * Utils helper is called and the sheet stays open.
     */
    private fun initMenuDialog() {
        mActionSheet = BottomSheet.Builder(activity)
                .title("Profile Photo")
                .sheet(R.menu.profile_menu)
                .listener({ dialog, which ->
                    when (which) {
                        R.id.profile_menu_camera -> {
                            var isPermission = false

                            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                    isPermission = true
                                }
                            }

                            if (isPermission) {
                                // Take picture
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                    captureImage()
                                } else {
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    startActivityForResult(intent, REQUEST_CAMERA_CONTENT)
                                }

                                hideMenuDialog()
                            } else {
                                Utils.checkPermission(activity)
                            }
                        }

                        R.id.profile_menu_cancel -> {
                            mActionSheet?.dismiss()

                            hideMenuDialog()
                        }

                        R.id.profile_menu_photo -> {
                            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // Starts the library's gallery picker for this fragment, so the
                                // result arrives as Crop.REQUEST_PICK.
                                Crop.pickImage(mContext, this)

                                hideMenuDialog()
                            } else {
                                Utils.checkStoragePermission(activity)
                            }
                        }

                        else -> hideMenuDialog()
                    }
                })
                .build()
    }

    private fun showMenuDialog() {
        mActionSheet?.show()
    }

    private fun hideMenuDialog() {
        mActionSheet?.dismiss()
    }

    /**
     * Implemented by the host. onBackSignupDone answers the back button, and onSignupPhoto
     * receives the trimmed names, googlePlace and the avatar bytes, which are empty when no photo
     * was chosen.
     */
    interface OnSignupDoneListener {
        fun onBackSignupDone()
        fun onSignupPhoto(firstName: String, lastName: String, googlePlace: GooglePlace, bytes: ByteArray)
    }

    /**
     * Must be called before the user taps back or next, or those taps have no effect.
     */
    fun setOnSignupDoneListener(listener: OnSignupDoneListener) {
        mListener = listener
    }
}
