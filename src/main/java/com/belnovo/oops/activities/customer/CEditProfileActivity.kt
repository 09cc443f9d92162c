/*
 * Lets a signed-in customer edit first name, last name, location and avatar, then writes the
 * result to Firebase. onCreate fills the fields from FirebaseManager.instance?.ME. The avatar
 * bottom sheet starts the camera or the gallery picker. Results pass through onActivityResult into
 * Crop, then handleCrop, which rotates by EXIF, scales and JPEG-compresses the image into byteData
 * and shows it. A location tap opens PlacePicker; the chosen place fills googlePlace, and
 * GetCityTask reverse-geocodes its city. actionSave validates and trims, then either writes ME at
 * once (byteData empty) or first runs ImageUploadProcessOperation to upload the photo.
 */
package com.belnovo.oops.activities.customer

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Address
import android.location.Geocoder
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.activities.ChangePasswordActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cocosw.bottomsheet.BottomSheet
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.soundcloud.android.crop.Crop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CEditProfileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Built once by initMenuDialog in onCreate; showMenuDialog and hideMenuDialog do nothing while
     * it is still null.
     */
    var mActionSheet : BottomSheet ?= null

    /**
     * Empty means no new avatar was picked, and actionSave uses that to skip the upload. Both
     * image branches of onActivityResult and handleCrop replace it with the compressed JPEG bytes.
     */
    var byteData = ByteArray(0)

    /**
     * Set true only after PlacePicker has been started, and reset when its result arrives whatever
     * the result code, so a second tap cannot open a second picker.
     */
    var isOpenAutoPlace = false
    /**
     * Stays null until a place is picked. outputUserData copies address fields into ME only when
     * it is non-null, so saving without picking keeps the stored address.
     */
    var googlePlace : GooglePlace ?= null

    var editFirstName : EditText ?= null
    var editLastName : EditText ?= null
    var tvLocation : TextView ?= null

    var ivAvatar : CircleImageView ?= null

    var isChanged = false

    /**
     * Written only through setValidInformation; the validation method of the same name computes
     * its answer from the fields and does not read this flag.
     */
    private var isValidInformation = false

    fun setValidInformation (
            value : Boolean
    ) {
        isValidInformation = value
    }

    /**
     * Checks first name, then last name, then location, stopping at the first failure. Each one
     * shows a warning alert and returns false. All whitespace is removed before testing, so "   "
     * counts as empty, while "Ann Lee" is tested as "AnnLee"; the field text itself is not
     * changed. Returns true only when all checks pass.
     */
    fun isValidInformation () : Boolean {
        val firstName = editFirstName?.text.toString().replace("\\s+".toRegex(), "")
        if (TextUtils.isEmpty(firstName)) {
            AlertFactory.showAlert(
                    context = this,
                    title = "Warning",
                    message = "Please type your first name correctly.",
                    doneString = "Ok",
                    cancelString = "",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    }
            )
            // Focus moves to the failing field so the user can correct it right away.
            editFirstName?.requestFocus()
            return false
        } else if (firstName.length < 1) {
            AlertFactory.showAlert(
                    context = this,
                    title = "Warning",
                    message = "First name should be at least 1 character.",
                    doneString = "Ok",
                    cancelString = "",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    }
            )
            editFirstName?.requestFocus()
            return false
        } else if (TextUtils.isEmpty(editLastName?.text.toString().replace("\\s+".toRegex(), ""))) {
            AlertFactory.showAlert(
                    context = this,
                    title = "Warning",
                    message = "Please type your last name correctly.",
                    doneString = "Ok",
                    cancelString = "",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    }
            )
            editLastName?.requestFocus()
            return false
        } else if (editLastName?.text.toString().replace("\\s+".toRegex(), "").length < 1) {
            AlertFactory.showAlert(
                    context = this,
                    title = "Warning",
                    message = "Last name should be at least 3 character.",
                    doneString = "Ok",
                    cancelString = "",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    }
            )
            editLastName?.requestFocus()
            return false
        } else if (TextUtils.isEmpty(tvLocation?.text.toString().replace("\\s+".toRegex(), ""))) {
            // No focus request here, because the location is a clickable TextView that opens
            // PlacePicker, not an editable field.
            AlertFactory.showAlert(
                    context = this,
                    title = "Warning",
                    message = "Please select your address.",
                    doneString = "Ok",
                    cancelString = "",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    }
            )
            return false
        }

        return true
    }

    /**
     * Request codes that onActivityResult uses to tell its own results apart; the Crop library's
     * codes are checked there separately.
     */
    companion object {
        val REQUEST_CAMERA_CONTENT = 8011
        val REQUEST_IMAGE_CONTENT = 8012
        val PLACE_PICKER_REQUEST = 8013
        val REQUEST_IMAGE_CROP = 8014
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ceditprofile)
        // The sheet must exist before the avatar click listener can call showMenuDialog.
        initMenuDialog()

        findViewById<ImageView>(R.id.ceditprofile_back).setOnClickListener(this)
        findViewById<View>(R.id.ceditprofile_changepassword).setOnClickListener(this)
        ivAvatar = findViewById(R.id.ceditprofile_avatar)
        ivAvatar?.setOnClickListener(this)
        findViewById<View>(R.id.ceditprofile_save).setOnClickListener(this)
        tvLocation = findViewById(R.id.ceditprofile_location)
        tvLocation?.setOnClickListener(this)

        editFirstName = findViewById(R.id.ceditprofile_firstname)
        editLastName = findViewById(R.id.ceditprofile_lastname)

        // Init avatar image
        if (!TextUtils.isEmpty(FirebaseManager.instance?.ME?.photoUrl)) {
            Glide.with(this@CEditProfileActivity)
                    .load(FirebaseManager.instance?.ME?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        } else {
            val bm = BitmapFactory.decodeResource(resources, R.drawable.img_user)
            ivAvatar?.setImageBitmap(bm)
        }

        editLastName?.setText(FirebaseManager.instance?.ME?.lastName)
        editFirstName?.setText(FirebaseManager.instance?.ME?.firstName)
        val text = editFirstName?.text
        // Puts the cursor at the end of the prefilled first name. The elvis throw makes onCreate
        // fail if the EditText or its text is missing.
        Selection.setSelection(text, editFirstName?.text?.length ?: throw NullPointerException())
        // Shows only the stored city. After a new place is picked, GetCityTask replaces this with
        // the place's full address name.
        tvLocation?.text = FirebaseManager.instance?.ME?.city
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.ceditprofile_back -> {
                onBackPressed()
            }
            R.id.ceditprofile_changepassword -> {
                // Password change is offered only when ME exists and its log type is email login;
                // any other login gets an informational alert.
                if (FirebaseManager.instance?.ME != null && FirebaseManager.instance?.ME?.logType == PrefUtils.STATUS_LOGGED_IN_EMAIL) {
                    val intent = Intent(this@CEditProfileActivity, ChangePasswordActivity::class.java)
                    startActivity(intent)
                } else {
                    AlertFactory.showAlert(
                            context = this,
                            title = "Information",
                            message = "You logged social account in"
                    )
                }
            }
            R.id.ceditprofile_avatar -> {
                showMenuDialog()
            }
            R.id.ceditprofile_location -> {
                if (!isOpenAutoPlace) {
                    try {
                        val builder = PlacePicker.IntentBuilder()
                        startActivityForResult(builder.build(this@CEditProfileActivity), PLACE_PICKER_REQUEST)
                        // Set only after startActivityForResult returns, so when a Play Services
                        // exception is thrown the flag stays false and the next tap tries again.
                        isOpenAutoPlace = true
                    } catch (e : GooglePlayServicesRepairableException) {
                        e.printStackTrace()
                    } catch (e : GooglePlayServicesNotAvailableException) {
                        e.printStackTrace()
                    }
                }
            }
            R.id.ceditprofile_save -> {
                actionSave()
            }
        }
    }

    override fun onBackPressed () {
        hideKeyboard()

        // Reports a cancelled result to the caller. The keyboard is hidden first so it is not left
        // open over the previous screen.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The first chain handles this activity's own request codes and the second handles the
        // Crop library's codes. Both are always evaluated, so one result is matched against each.
        if (requestCode == CEditProfileActivity.REQUEST_CAMERA_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                onCaptureImageResult(data)
            }
        } else if (requestCode == CEditProfileActivity.REQUEST_IMAGE_CROP || requestCode == CEditProfileActivity.REQUEST_IMAGE_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // With no data URI the bitmap comes from the "data" extra. Otherwise the URI is
                // resolved to a file path through MediaStore and the decoded image is rotated by
                // its EXIF orientation.
                val bitmap: Bitmap?
                if (data?.data == null) {
                    bitmap = data?.extras?.getParcelable("data")
                } else {
                    val selectedImageUri = data.data
                    val mImagePath = getPath(selectedImageUri)
                    bitmap = rotatePortrait(mImagePath)
                }

                // Scale the bitmap
                val outBitmap = Utils.scaleBitmap(bitmap, 200)

                val stream = ByteArrayOutputStream()
                outBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                byteData = stream.toByteArray()

                // Memory and disk caching are turned off so Glide shows the new bytes instead of
                // an earlier cached image.
                Glide.with(applicationContext)
                        .load(byteData)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(ivAvatar)
            }
        } else if (requestCode == CEditProfileActivity.PLACE_PICKER_REQUEST) {
            // Reset before the result code is checked, so a cancelled picker can still be
            // reopened.
            isOpenAutoPlace = false
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(data, this@CEditProfileActivity)

                // One GooglePlace is reused across picks; each pick overwrites all four fields.
                if (googlePlace == null) {
                    googlePlace = GooglePlace()
                }

                googlePlace?.latitude = place.latLng.latitude
                googlePlace?.longitude = place.latLng.longitude
                googlePlace?.name = place.address.toString()
                googlePlace?.placeId = place.id

                // Latitude and longitude reach GetCityTask as params[0] and params[1]; its
                // onPostExecute finishes updating the place and the label.
                GetCityTask().execute(place.latLng.latitude, place.latLng.longitude)
            }
        }
        // Crop.REQUEST_PICK comes from Crop.pickImage in the gallery menu item. REQUEST_CROP goes
        // to handleCrop for any result code, so crop errors can be reported.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(data?.data)
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data)
        }
    }

    // Convert bitmap to uri
    fun getImageUri(inImage: Bitmap) : Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val path = MediaStore.Images.Media.insertImage(this.contentResolver, inImage, "temp_file", null)
        return Uri.parse(path)
    }

    /**
     * Prefers the full-size photo at mCurrentPhotoPath, which captureImage sets before launching
     * the camera with EXTRA_OUTPUT. When that file is absent, as with the plain camera intent used
     * on older API levels, it falls back to the returned URI or the "data" bitmap extra. Every
     * path ends in a square crop.
     */
    private fun onCaptureImageResult(data: Intent?) {

        val imgFile = File(mCurrentPhotoPath)
        if (imgFile.exists()) {
            val sourceUri = Uri.fromFile(imgFile)
            // This is the same "cropped" cache file that beginCrop uses, so each crop overwrites
            // the previous output.
            val destinationUri = Uri.fromFile(File(cacheDir, "cropped"))
            Crop.of(sourceUri, destinationUri).asSquare().start(this)
        } else {
            val photoUri = data?.data
            if (photoUri == null) {
                val returnFromCameraBitmap = data?.extras?.get("data") as? Bitmap
                returnFromCameraBitmap?.let {
                    val uri = getImageUri(it)
                    beginCrop(uri)
                }
            } else {
                beginCrop(photoUri)
            }
        }
    }

    /**
     * Starts a square crop into the shared "cropped" cache file; the result comes back with
     * Crop.REQUEST_CROP.
     */
    private fun beginCrop(source: Uri?) {
        val destination = Uri.fromFile(File(cacheDir, "cropped"))
        Crop.of(source, destination).asSquare().start(this)
    }

    /**
     * On success, reads the crop output path, rotates the image by EXIF, scales it, compresses it
     * into byteData and shows it. Exceptions while reading are caught, leaving the bitmap null,
     * which leads to the toast. RESULT_ERROR shows the library's error message. Any other code,
     * such as a cancel, leaves byteData unchanged.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            var bitmap: Bitmap? = null

            try {
                val uri = Crop.getOutput(result)
                val path = uri.path
                bitmap = rotatePortrait(path)
            } catch (e : Exception) {
                e.printStackTrace()
            }

            // Scale the bitmap
            val outBitmap = Utils.scaleBitmap(bitmap, 200)
            if (outBitmap != null) {

                val stream = ByteArrayOutputStream()
                outBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                byteData = stream.toByteArray()

                Glide.with(applicationContext)
                        .load(byteData)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(ivAvatar)
            } else {
                Toast.makeText(applicationContext, "Failed to create an image", Toast.LENGTH_SHORT).show()
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(applicationContext, Crop.getError(result).message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the EXIF orientation and maps ROTATE_90, ROTATE_180 and ROTATE_270 to those angles;
     * any other value, or an IOException while reading, gives 0. Example: a 4000x3000 image tagged
     * ROTATE_90 comes back as 3000x4000. If the file is missing or cannot be decoded, the final
     * non-null assertion throws, which handleCrop catches.
     */
    fun rotatePortrait(filepath: String): Bitmap {
        val imgFile = File(filepath)
        var rotatedBitmap : Bitmap ?= null
        if (imgFile.exists()) {
            val m = Matrix()
            var rotateangle = 0
            try {
                val exf = ExifInterface(imgFile.absolutePath)
                val orientation = exf.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotateangle = 90
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotateangle = 180
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotateangle = 270
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            m.postRotate(rotateangle.toFloat())
            val original = BitmapFactory.decodeFile(filepath)
            if (original != null) {
                rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.width, original.height, m, true)
            } else {
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show()
            }
        }

        return rotatedBitmap!!
    }

    /**
     * Looks up the file path in the MediaStore DATA column of the first row for the URI. The
     * finally block closes the cursor even when the query or the read throws.
     */
    fun getPath(uri: Uri) : String {
        var cursor: Cursor ?= null
        try {
            val projection = arrayOf<String>(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(uri, projection, null, null, null)
            val idx = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(idx)
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Set by createImageFile just before the camera is launched, and read by onCaptureImageResult
     * when the camera result arrives.
     */
    var mCurrentPhotoPath = ""
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp prefix plus the random suffix from createTempFile gives each capture a
        // distinct file in the app's external pictures directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Runs only if some app can handle the capture intent. A failure to create the file is
     * swallowed, and then no camera is started. The file is exposed through FileProvider and
     * passed as EXTRA_OUTPUT so the camera writes the full-size image there.
     */
    private fun captureImage(){
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(applicationContext!!.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        "com.belnovo.oops.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, CEditProfileActivity.REQUEST_CAMERA_CONTENT)
            }
        }
    }

    /**
     * Branches on the tapped menu item id. The camera needs both storage and camera permission;
     * the gallery needs storage permission only. When a permission is missing,
     * Utils.checkPermission is called and the listener returns before reaching hideMenuDialog.
     */
    private fun initMenuDialog() {
        mActionSheet = BottomSheet.Builder(this)
                .title("Profile Photo")
                .sheet(R.menu.profile_menu)
                .listener(DialogInterface.OnClickListener { dialog, which ->

                    when (which) {
                        R.id.profile_menu_camera -> {
                            if (ActivityCompat.checkSelfPermission(this@CEditProfileActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(this@CEditProfileActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                Utils.checkPermission(this@CEditProfileActivity)
                                return@OnClickListener
                            }

                            // Above Lollipop the camera writes to a FileProvider file. Otherwise a
                            // plain capture intent is used, and the image comes back in the result
                            // intent.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                captureImage()
                            } else {
                                val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                startActivityForResult(intentCamera, CEditProfileActivity.REQUEST_CAMERA_CONTENT)
                            }
                        }
                        R.id.profile_menu_photo -> {
                            if (ActivityCompat.checkSelfPermission(this@CEditProfileActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Utils.checkPermission(this@CEditProfileActivity)
                                return@OnClickListener
                            }

                            // Its result arrives as Crop.REQUEST_PICK and is passed on to
                            // beginCrop.
                            Crop.pickImage(this@CEditProfileActivity)
                        }
                        R.id.profile_menu_cancel -> {
                            mActionSheet?.dismiss()
                        }
                    }
                    hideMenuDialog()
                })
                .build()
    }

    fun showMenuDialog() {
        mActionSheet?.show()
    }

    fun hideMenuDialog() {
        mActionSheet?.dismiss()
    }

    /**
     * Only after validation passes does it ask for confirmation. On Yes, leading and trailing
     * whitespace is trimmed and written back into the fields before outputUserData reads them: "
     * Mary Ann  " becomes "Mary Ann", and inner spaces are kept.
     */
    fun actionSave() {
        if (isValidInformation()) {
            hideKeyboard()
            AlertFactory.showAlertDone(
                    context = this,
                    title = "Edit Profile",
                    message = "Are you sure you want to save your profile?",
                    doneString = "Yes",
                    cancelString = "No",
                    listener = object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                            editFirstName?.setText(editFirstName?.text.toString().replaceFirst(Regex("^\\s*"), "").replace(Regex("\\s++$"), ""))
                            editLastName?.setText(editLastName?.text.toString().replaceFirst(Regex("^\\s*"), "").replace(Regex("\\s++$"), ""))

                            // With no new photo, ME is updated and pushed at once, and the
                            // activity finishes without waiting for the database write. Otherwise
                            // the upload task does the same after the upload ends.
                            if (byteData.isEmpty()) {                  // No photo uploaded
                                outputUserData()

                                val userUpdate = HashMap<String, Any>()
                                // The whole user map is written under /TBL_USER/<uid> through
                                // updateChildren; the elvis throw stops the save if ME is null.
                                userUpdate["/${DBInfo.TBL_USER}/${FirebaseAuth.getInstance().currentUser?.uid}"] = FirebaseManager.instance?.ME?.toMap() ?: throw NullPointerException()
                                FirebaseDatabase.getInstance().reference
                                        .updateChildren(userUpdate)

                                this@CEditProfileActivity.finish()
                            } else {                                   // Uploaded photo
                                ImageUploadProcessOperation().execute("")
                            }
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {

                        }
                    }
            )
        }
    }

    /**
     * Copies the edited names, plus the picked place when there is one, into the shared ME object.
     * It must run before ME.toMap() is pushed. The city comes from cityNow, which GetCityTask
     * fills in.
     */
    fun outputUserData () {
        FirebaseManager.instance?.ME?.firstName = editFirstName?.text.toString()
        FirebaseManager.instance?.ME?.lastName = editLastName?.text.toString()
        if (googlePlace != null) {
            FirebaseManager.instance?.ME?.userAddress = googlePlace?.name
            FirebaseManager.instance?.ME?.city = googlePlace?.cityNow
            FirebaseManager.instance?.ME?.postalCode = googlePlace?.postalCode
            FirebaseManager.instance?.ME?.googlePlace = GooglePlace.copyData(googlePlace)
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus there is no keyboard to hide
     * and it does nothing.
     */
    fun hideKeyboard(){
        val view = currentFocus
        if(view != null){
            val manager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
    }

    /**
     * onPreExecute shows a spinner that cannot be cancelled. doInBackground uploads byteData to
     * TBL_STORAGE_USER/<uid>.jpg and then waits until a listener sets the flag or the network is
     * reported unavailable. onPostExecute shows a connection warning and keeps the activity open
     * when offline; otherwise it writes ME and finishes.
     */
    inner class ImageUploadProcessOperation : AsyncTask<String, Void, String>() {
        var progressDialog : ProgressDialog ?= null
        /**
         * Volatile because the upload listeners set it on another thread while the background loop
         * reads it.
         */
        @Volatile var uploadedProfilePhoto = false

        override fun onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = ProgressDialog(this@CEditProfileActivity)
            } else {
                progressDialog = ProgressDialog(this@CEditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            }
            progressDialog?.setMessage("Saving profile...")
            progressDialog?.setCancelable(false)
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.isIndeterminate = true
            progressDialog?.show()

            uploadedProfilePhoto = false
        }

        override fun doInBackground(vararg params: String?): String {
            if (byteData.isNotEmpty()) {
                val storageReference = FirebaseStorage.getInstance().getReference(DBInfo.TBL_STORAGE_USER)
                val fileRef = storageReference.child("${FirebaseAuth.getInstance().currentUser?.uid}.jpg")
                val metadata = StorageMetadata.Builder()
                        .setContentType("image/jpeg")
                        .build()
                val uploadTask = fileRef.putBytes(byteData, metadata)
                // These listeners are not tied to this activity, so they still end the loop when
                // the activity stops before the upload finishes.
                uploadTask.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                        // Success stores the download URL and failure clears photoUrl. Both set
                        // the flag, so the wait loop ends either way.
                        FirebaseManager.instance?.ME?.photoUrl = "${taskSnapshot.downloadUrl?.toString()}"
                        uploadedProfilePhoto = true
                    }
                })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(e: Exception) {
                                FirebaseManager.instance?.ME?.photoUrl = ""
                                uploadedProfilePhoto = true
                            }
                        })
            } else {
                uploadedProfilePhoto = true
            }

            // Spins without sleeping until the flag is set or Utils reports no network.
            while (!uploadedProfilePhoto) {
                if(!Utils.isNetworkAvailable(this@CEditProfileActivity)) break
            }

            return ""
        }

        override fun onProgressUpdate(vararg values: Void) {
        }

        override fun onPostExecute(result: String) {
            progressDialog?.dismiss()
            uploadedProfilePhoto = false
            // When the network is gone the profile is not written and the activity stays open, so
            // the user can save again.
            if (!Utils.isNetworkAvailable(this@CEditProfileActivity)) {
                Utils.checkConnection(this@CEditProfileActivity)
            } else {
                outputUserData()

                val userUpdate = HashMap<String, Any>()
                userUpdate["/${DBInfo.TBL_USER}/${FirebaseAuth.getInstance().currentUser?.uid}"] = FirebaseManager.instance?.ME?.toMap() ?: throw NullPointerException()
                FirebaseDatabase.getInstance().reference
                        .updateChildren(userUpdate)

                this@CEditProfileActivity.finish()
            }
        }
    }

    /**
     * Reverse-geocodes the picked coordinates to the locality of the first match. An IOException
     * or no match gives an empty result. onPostExecute stores the result as cityNow and shows the
     * place's address name in tvLocation.
     */
    inner class GetCityTask : AsyncTask<Double, Void, String>() {
        var progressDialog : ProgressDialog?= null
        override fun onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = ProgressDialog(this@CEditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            } else {
                progressDialog = ProgressDialog(this@CEditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            }
            progressDialog?.setMessage("Getting address")
            progressDialog?.setCancelable(false)
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.isIndeterminate = true
            progressDialog?.show()
        }

        override fun doInBackground(vararg params: Double?): String {
            var outString = ""
            val geocoder = Geocoder(this@CEditProfileActivity, Locale.getDefault())
            var addresses: List<Address>? = null
            // get the found Address Objects
            try {
                // A null parameter becomes 0.0. Only one result is requested, since only the first
                // locality is used.
                addresses = geocoder.getFromLocation(params[0] ?: 0.0, params[1] ?: 0.0, 1)
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }

            if (null != addresses && addresses.size > 0) {
                outString = addresses[0]?.locality ?: ""
            }

            return outString
        }

        override fun onPostExecute(result: String) {
            progressDialog?.dismiss()
            // googlePlace was created in onActivityResult before this task started, so here it is
            // set whenever the task came from a place pick.
            googlePlace?.cityNow = result
            tvLocation?.text = googlePlace?.name
        }
    }

}
