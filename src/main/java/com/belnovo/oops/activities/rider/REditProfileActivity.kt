/*
 * Lets a rider edit their profile: first and last name, an address picked with the Places picker,
 * and an avatar from the camera or gallery that is cropped square. onCreate fills the form from
 * FirebaseManager.instance?.ME, and taps are routed through onClick. Camera, gallery, crop and
 * place-picker results all return to onActivityResult, which leaves the avatar as JPEG bytes in
 * byteData and the place in googlePlace, while GetCityTask fills in its city and postal code off
 * the main thread. actionSave validates the form and asks for confirmation. It then writes the
 * user map to the Realtime Database at once when byteData is empty, or uploads byteData to
 * Firebase Storage first through ImageUploadProcessOperation; in both paths outputUserData must
 * copy the form onto ME before ME's toMap() result is written.
 */
package com.belnovo.oops.activities.rider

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
import android.util.Log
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
import com.google.android.gms.location.places.Place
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

class REditProfileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. That method
     * also tests Crop.REQUEST_PICK and Crop.REQUEST_CROP in a second if chain, so a value equal to
     * one of those would send one result to two handlers.
     */
    companion object {
        val REQUEST_CAMERA_CONTENT = 8001
        val REQUEST_IMAGE_CONTENT  = 8002
        val PLACE_PICKER_REQUEST = 8003
        val REQUEST_IMAGE_CROP = 8004
    }

    private var isValidInformation: Boolean = false
    var ivAvatar: CircleImageView? = null
    var mActionSheet: BottomSheet? = null
    var tvLocation: TextView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var googlePlace: GooglePlace? = null
    /**
     * JPEG bytes of the newly chosen avatar, scaled by Utils.scaleBitmap to 200 and compressed at
     * quality 90. It stays empty until a crop or image result succeeds, and actionSave uses its
     * emptiness to choose between a direct save and an upload.
     */
    var byteData = ByteArray(0)
    var isChanged = false
    /**
     * Set to true once the place picker has launched and cleared when its result returns, so a
     * second tap on the location view while the picker is open does nothing.
     */
    var isOpenAutoPlace: Boolean = false

    /**
     * Absolute path of the file createImageFile made for a full-size camera picture;
     * onCaptureImageResult uses this file ahead of any intent data whenever it exists.
     */
    var mCurrentPhotoPath: String=""


    fun setValidInformation(isValid: Boolean) {
        this.isValidInformation = isValid
    }

    /**
     * Checks the fields in a fixed order (first name, last name, address) and shows one warning
     * alert for the first field that fails, focusing it if it is a name field. All whitespace is
     * stripped before each test, so a field holding only spaces counts as empty. For example,
     * first name "Ann" with last name "  " shows the last-name alert and returns false. It returns
     * true only when all three checks pass.
     */
    fun isValidInformation() : Boolean {
        var isValid = true
        val sFirstName   = editFirstName?.text.toString().replace("\\s+".toRegex(), "")

        when {
            TextUtils.isEmpty(sFirstName) -> {
                AlertFactory.showAlert(this@REditProfileActivity, "Warning", "Please type your first name correctly.", "Ok", "", object : AlertFactoryClickListener{
                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })

                isValid = false
                editFirstName?.requestFocus()
            }

            sFirstName.length < 1 -> {
                AlertFactory.showAlert(this@REditProfileActivity, "Warning", "First name should be at least 1 character.", "Ok", "", object : AlertFactoryClickListener{
                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })

                isValid = false
                editFirstName?.requestFocus()
            }

            else -> {
                var sLastName= editLastName?.text.toString().replace("\\s+".toRegex(), "")

                when {
                    TextUtils.isEmpty(sLastName) -> {
                        AlertFactory.showAlert(this@REditProfileActivity, "Warning", "Please type your last name correctly.", "Ok", "", object : AlertFactoryClickListener{
                            override fun onClickDone(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                            override fun onClickYes(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                            override fun onClickNo(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                        })

                        isValid = false
                        editLastName?.requestFocus()
                    }

                    sLastName.length < 1 -> {
                        AlertFactory.showAlert(this@REditProfileActivity, "Warning", "Last name should be at least 3 character.", "Ok", "", object : AlertFactoryClickListener{
                            override fun onClickDone(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                            override fun onClickYes(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                            override fun onClickNo(dialog: AlertDialog) {
                                dialog.dismiss()
                            }
                        })

                        isValid = false
                        editLastName?.requestFocus()
                    }

                    else -> {
                        // The address is read from the text of tvLocation, not from googlePlace,
                        // so the address loaded from ME in onCreate passes without picking a new
                        // place.
                        val sAddress = tvLocation?.text.toString().replace("\\s+".toRegex(), "")
                        if (TextUtils.isEmpty(sAddress)) {
                            AlertFactory.showAlert(this@REditProfileActivity, "Warning", "Please select your address.", "Ok", "", object : AlertFactoryClickListener{
                                override fun onClickDone(dialog: AlertDialog) {
                                    dialog.dismiss()
                                }
                                override fun onClickYes(dialog: AlertDialog) {
                                    dialog.dismiss()
                                }
                                override fun onClickNo(dialog: AlertDialog) {
                                    dialog.dismiss()
                                }
                            })

                            isValid = false
                        }
                    }
                }
            }
        }

        return isValid
    }

    /**
     * Wires every clickable view to onClick, builds the photo bottom sheet once, and loads the
     * current profile into the form. The avatar comes from ME.photoUrl through Glide, with
     * img_user shown on error or a null model; when there is no URL, the drawable is decoded
     * directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reditprofile)

        initMenuDialog()

        val ivBack = findViewById<ImageView>(R.id.reditprofile_back)
        ivBack.setOnClickListener(this)

        val changePassword = findViewById<View>(R.id.reditprofile_changepassword)
        changePassword.setOnClickListener(this)

        this.ivAvatar = findViewById(R.id.reditprofile_avatar)
        this.ivAvatar?.setOnClickListener(this)

        val vChangeDriver = findViewById<View>(R.id.reditprofile_driverlicense)
        vChangeDriver.setOnClickListener(this)

        val vSave = findViewById<View>(R.id.reditprofile_save)
        vSave.setOnClickListener(this)

        tvLocation = findViewById(R.id.reditprofile_location)
        tvLocation?.setOnClickListener(this)
        editFirstName = findViewById(R.id.reditprofile_firstname)
        editLastName  = findViewById(R.id.reditprofile_lastname)

        if (!TextUtils.isEmpty(FirebaseManager.instance?.ME?.photoUrl))
        {
            Glide.with(this)
                    .load(FirebaseManager.instance?.ME?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        }
        else
        {
            var bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_user);

            this.ivAvatar?.setImageBitmap(bm)
        }

        editLastName?.setText(FirebaseManager.instance?.ME?.lastName)
        editFirstName?.setText(FirebaseManager.instance?.ME?.firstName)

        // Moves the cursor to the end of the prefilled first name so that typing appends to it.
        Selection.setSelection(editFirstName?.text, editFirstName?.text?.length!!)

        tvLocation?.text = FirebaseManager.instance?.ME?.userAddress
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.reditprofile_back -> {
                onBackPressed()
            }

            R.id.reditprofile_save -> {
                actionSave()
            }
            R.id.reditprofile_changepassword -> {
                val user = FirebaseManager.instance?.ME
                // Only accounts whose logType is PrefUtils.STATUS_LOGGED_IN_EMAIL may open the
                // password screen; any other log type, or no ME, gets an information alert
                // instead.
                if(user != null && user.logType == PrefUtils.STATUS_LOGGED_IN_EMAIL) {
                    val intent = Intent(this@REditProfileActivity, ChangePasswordActivity::class.java)
                    startActivity(intent)
                }
                else {
                    AlertFactory.showAlert(this@REditProfileActivity, "Information", "You logged social account in")
                }
            }
            R.id.reditprofile_driverlicense -> {
                val driverIntent = Intent(this@REditProfileActivity, ProofRegisterActivity::class.java)
                startActivity(driverIntent)
            }
            R.id.reditprofile_avatar -> {
                showMenuDialog()
            }
            R.id.reditprofile_location -> {
                if(isOpenAutoPlace) {
                    return
                }
                try {
                    val builder = PlacePicker.IntentBuilder()
                    startActivityForResult(builder.build(this@REditProfileActivity), PLACE_PICKER_REQUEST)
                    // The flag is set only after the launch succeeds; if either Play services
                    // exception is thrown, it stays false so a later tap can try again.
                    isOpenAutoPlace = true
                } catch(e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch(e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    /**
     * Calls Utils.checkPermission on every resume while the camera permission is not granted, not
     * only on the first launch.
     */
    override fun onPostResume() {
        if (ActivityCompat.checkSelfPermission(this@REditProfileActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Utils.checkPermission(this@REditProfileActivity)
        }

        super.onPostResume()
    }

    override fun onBackPressed() {
        hideKeyboard()
        // Marks the result as cancelled before the back navigation finishes the activity; the save
        // paths call finish() without calling setResult.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Dispatches each returning activity by request code. The first chain covers the camera,
     * direct image results and the place picker; the second, independent chain handles the picking
     * and cropping done by the Crop library.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CAMERA_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {

                // A camera result is not shown directly: onCaptureImageResult sends it through a
                // square crop, and the image appears only after handleCrop runs.
                onCaptureImageResult(data)
            }
        } else if(requestCode == REQUEST_IMAGE_CROP || requestCode == REQUEST_IMAGE_CONTENT){
            if (resultCode == Activity.RESULT_OK) {
                var selectedBitmap: Bitmap? = null
                when {
                    data?.getData() == null -> {
                        if (data?.extras != null) {
                            val extras = data.extras
                            selectedBitmap = extras.getParcelable<Bitmap>("data")
                        }
                    }
                    else -> {
                        val selectedImageUri = data?.getData()
                        val path = getPath(selectedImageUri!!)
                        selectedBitmap = rotatePortrait(path)
                    }
                }
                selectedBitmap = Utils.scaleBitmap(selectedBitmap, 200)
                val bytes = ByteArrayOutputStream()
                selectedBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                byteData = bytes.toByteArray()

                // Disk and memory caching are turned off for these in-memory bytes, so each new
                // pick is decoded fresh and nothing is written to the disk cache.
                Glide.with(applicationContext)
                        .load(byteData!!)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(ivAvatar)
            }
        }  else if(requestCode == PLACE_PICKER_REQUEST) {
            // Cleared for every result code, including cancel, so the picker can be opened again.
            isOpenAutoPlace = false

            if(resultCode == Activity.RESULT_OK) {
                val place: Place
                place = PlacePicker.getPlace(data, this@REditProfileActivity)

                if(googlePlace == null) {
                    googlePlace = GooglePlace()
                }

                googlePlace?.latitude = place.getLatLng().latitude
                googlePlace?.longitude = place.getLatLng().longitude
                // name holds the formatted address; tvLocation shows it after geocoding, and
                // outputUserData saves it as userAddress.
                googlePlace?.name = place.getAddress().toString()
                googlePlace?.placeId = place.id

                // Reverse geocoding runs on a background thread, so cityNow and postalCode are
                // filled in later and tvLocation is updated only in GetCityTask.onPostExecute.
                GetCityTask().execute(place.latLng.latitude, place.latLng.longitude)
            }
        }

        // Gallery picks from Crop.pickImage go on to a square crop. Crop results reach handleCrop
        // with any result code, so an error can be reported as well as a success.
        if (requestCode == Crop.REQUEST_PICK && resultCode === Activity.RESULT_OK) {
            beginCrop(data?.data)
        } else if (requestCode === Crop.REQUEST_CROP) {
            handleCrop(resultCode, data)
        }
    }

    /**
     * Inserts the bitmap into the shared MediaStore images with the title "temp_file" and returns
     * the content URI that insertImage reports, which can then be given to the cropper.
     */
    fun getImageUri(inImage: Bitmap): Uri {
        var bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val path = MediaStore.Images.Media.insertImage(this@REditProfileActivity.contentResolver, inImage, "temp_file", null)
        return Uri.parse(path)
    }

    /**
     * Tries three sources in order: the full-size file at mCurrentPhotoPath, then a URI in the
     * result data, then a thumbnail in the "data" extra, which is saved to the MediaStore first so
     * that it has a URI. Each source found is cropped square; if none is found, nothing happens.
     */
    private fun onCaptureImageResult(data: Intent?) {

        val imgFile = File(mCurrentPhotoPath)
        if (imgFile.exists()) {
            // Uses the same cacheDir/cropped destination as beginCrop, so each crop overwrites the
            // previous one.
            val destination = Uri.fromFile(File(cacheDir, "cropped"))
            Crop.of(Uri.fromFile(imgFile), destination).asSquare().start(this)
            return
        }

        var imageUri = data?.getData()
        if(imageUri == null) {
            var thumbnail = data?.extras?.get("data") as? Bitmap
            if(thumbnail != null) {
                imageUri = getImageUri(thumbnail)
                beginCrop(imageUri)
            }
        }
        else {
            beginCrop(imageUri)
        }
    }

    /**
     * Starts a square crop into cacheDir/cropped; its result returns to onActivityResult as
     * Crop.REQUEST_CROP.
     */
    private fun beginCrop(source: Uri?) {
        val destination = Uri.fromFile(File(cacheDir, "cropped"))
        Crop.of(source, destination).asSquare().start(this)
    }

    /**
     * On success, reads the cropped file, rotates it upright, scales it to 200 and stores it as
     * JPEG in byteData before showing it. Any exception while reading leaves the bitmap null, and
     * the user then gets a toast if scaleBitmap also returns null. On Crop.RESULT_ERROR the error
     * message is shown as a toast; any other code, such as a cancel, leaves byteData unchanged.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            var selectedBitmap: Bitmap? = null
            try {
                val imageUri: Uri = Crop.getOutput(result)
                val path: String = imageUri.path
                selectedBitmap = rotatePortrait(path)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            selectedBitmap = Utils.scaleBitmap(selectedBitmap, 200)

            if(selectedBitmap != null) {
                val bytes = ByteArrayOutputStream()
                selectedBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                byteData = bytes.toByteArray()

                Glide.with(applicationContext)
                        .load(byteData!!)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(ivAvatar)
            }
            else {
                Toast.makeText(applicationContext, "Failed to create an image", Toast.LENGTH_SHORT).show()
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            val errorMsg = Crop.getError(result).message
            Toast.makeText(applicationContext, errorMsg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the EXIF orientation and maps ROTATE_90, ROTATE_180 and ROTATE_270 to those degrees;
     * any other value, including the flip orientations, gives 0. It then returns a filtered copy
     * of the decoded file rotated by that angle. For example, a 4000x3000 photo tagged ROTATE_90
     * comes back as 3000x4000. An IOException while reading EXIF leaves the angle at 0.
     */
    fun rotatePortrait(filepath: String): Bitmap {

        val file = File(filepath)

        if (file.exists())
        {
            var matrix = Matrix()

            var exifInterface: ExifInterface? = null
            var exifDegree = 0

            try {
                exifInterface = ExifInterface(file.absolutePath)

                exifDegree = 0

                val orientation = exifInterface!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    exifDegree = 90
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    exifDegree = 180
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    exifDegree = 270
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            matrix.postRotate(exifDegree.toFloat())

            val res = BitmapFactory.decodeFile(filepath)
            return if (res != null) {
                Bitmap.createBitmap(res,
                        0,
                        0,
                        res.width, res.height,
                        matrix, true)
            } else {
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show()
                res!!
            }
        }
        else
        {
            return null!!
        }
    }


    /**
     * Queries the content resolver for the MediaStore DATA column of the URI and returns the value
     * in the first row as a filesystem path. The cursor is closed in finally whether the method
     * returns or throws.
     */
    fun getPath(uri: Uri): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(uri, proj, null, null, null)
            val idx = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(idx)
        } finally {
            cursor?.close()
        }
    }


    /**
     * Creates a uniquely named empty file in the app-specific Pictures directory, with a name that
     * starts with JPEG_ plus a yyyyMMdd_HHmmss timestamp, then random digits from createTempFile,
     * and ends in .jpg. As a side effect it records the path in mCurrentPhotoPath, which
     * onCaptureImageResult reads later.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Launches the camera only if some app handles ACTION_IMAGE_CAPTURE. It passes a FileProvider
     * content URI as EXTRA_OUTPUT so that the full-size picture is written into the new file. The
     * authority string has to match a FileProvider declared for the app, or getUriForFile throws.
     * If the file cannot be created, nothing is launched and the user gets no message.
     */
    private fun captureImage() {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(applicationContext.getPackageManager()) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(applicationContext,
                        "com.belnovo.oops.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_CONTENT)
            }
        }
    }


    /**
     * Builds the avatar bottom sheet once; the listener receives the id of the chosen menu item as
     * which. The camera needs both the storage and camera permissions, while the gallery needs
     * only storage. When a permission is missing, it asks through Utils.checkPermission and
     * returns early, so hideMenuDialog at the end is not reached.
     */
    private fun initMenuDialog() {
        mActionSheet = BottomSheet.Builder(this)
                .title("Profile Photo")
                .sheet(R.menu.profile_menu)
                .listener(DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        R.id.profile_menu_camera -> {

                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                Utils.checkPermission(this@REditProfileActivity)
                                return@OnClickListener
                            } else {

                                // Up to Lollipop the camera is started with no output file, so
                                // onCaptureImageResult relies on the returned URI or thumbnail;
                                // later versions go through captureImage and its FileProvider
                                // file.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    startActivityForResult(intent, REQUEST_CAMERA_CONTENT)
                                } else {
                                    captureImage()
                                }
                            }
                        }
                        R.id.profile_menu_photo -> {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Utils.checkPermission(this@REditProfileActivity)
                                return@OnClickListener
                            } else {
                                // The pick result comes back to onActivityResult as
                                // Crop.REQUEST_PICK and continues into beginCrop.
                                Crop.pickImage(this);
                            }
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
     * Runs validation first; only then does it hide the keyboard and ask for confirmation. Nothing
     * is saved unless the user taps Yes.
     */
    fun actionSave() {

        if ( isValidInformation() )
        {
            hideKeyboard()

            AlertFactory.showAlertDone(this@REditProfileActivity, "Edit Profile", "Are you sure you want to save your profile?", "Yes", "No", object : AlertFactoryClickListener{
                override fun onClickDone(dialog: AlertDialog) {

                }

                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()

                    // Removes leading and then trailing whitespace and writes the result back into
                    // the field, because outputUserData reads the fields rather than these locals.
                    // Inner spaces are kept: "  Mary Ann " becomes "Mary Ann".
                    val sFirstName = Regex("^\\s*").replaceFirst(editFirstName?.text.toString(), "")
                    val sFinalFirstName = Regex("\\s++$").replace(sFirstName, "")
                    editFirstName?.setText(sFinalFirstName)

                    val sLastName = Regex("^\\s*").replaceFirst(editLastName?.text.toString(), "")
                    val sFinalLastName = Regex("\\s++$").replace(sLastName, "")
                    editLastName?.setText(sFinalLastName)

                    // No new photo picked: save the profile data without uploading
                    if (byteData.isEmpty())
                    {
                        // Must run before toMap() so that the map written below includes the
                        // edited names and any new place.
                        outputUserData()

                        val userUpdate = HashMap<String, Any>()
                        // A single multi-path update replaces the whole user node at
                        // TBL_USER/<uid> with ME's map. finish() follows at once and does not wait
                        // for the write to complete.
                        userUpdate["/" + DBInfo.TBL_USER + "/" + FirebaseAuth.getInstance().getCurrentUser()?.uid] = FirebaseManager.instance?.ME!!.toMap()
                        FirebaseDatabase.getInstance().getReference().updateChildren(userUpdate)

                        finish()
                    }
                    else
                        ImageUploadProcessOperation().execute("")
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }
            })


        }
    }

    /**
     * Copies the names every time. The address, city, postal code and a GooglePlace.copyData of
     * the place are copied only when a place was picked in this session; otherwise ME keeps the
     * values it already had.
     */
    fun outputUserData()
    {
        FirebaseManager.instance?.ME?.firstName = editFirstName?.text.toString()
        FirebaseManager.instance?.ME?.lastName  = editLastName?.text.toString()

        if ( googlePlace != null )
        {
            FirebaseManager.instance?.ME?.userAddress = googlePlace?.name
            FirebaseManager.instance?.ME?.city = googlePlace?.cityNow
            FirebaseManager.instance?.ME?.postalCode = googlePlace?.postalCode
            FirebaseManager.instance?.ME?.googlePlace = GooglePlace.copyData(googlePlace)
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus, since a window token is needed.
     */
    fun hideKeyboard() {

        val view = this@REditProfileActivity.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Makes a blocking Geocoder lookup for at most one address and returns its locality, or an
     * empty string when there is no match; an IOException from the Geocoder propagates to the
     * caller.
     */
    @Throws(IOException::class)
    fun getCityNameByCoordinates(lat: Double, lon: Double): String {
        var cityName = ""

        val gcd = Geocoder(this@REditProfileActivity, Locale.getDefault())

        var addresses: List<Address>?

         addresses = gcd.getFromLocation(lat, lon, 1)
        if (addresses != null && addresses.size > 0) {
            cityName = addresses[0].locality
        }

        return cityName
    }

    /**
     * Works like getCityNameByCoordinates but returns the postal code of the first match.
     */
    @Throws(IOException::class)
    fun getPostCodeByCoordinates(lat: Double, lon: Double): String {
        var postCode = ""

        val gcd = Geocoder(this@REditProfileActivity, Locale.getDefault())

        var addresses: List<Address>?

        addresses = gcd.getFromLocation(lat, lon, 1)
        if (addresses != null && addresses.size > 0) {
            postCode = addresses[0].postalCode
        }

        return postCode
    }

    /**
     * Reverse-geocodes the picked coordinates, with params[0] as latitude and params[1] as
     * longitude and null read as 0.0. It writes the postal code into googlePlace on the background
     * thread and returns the city, which onPostExecute stores on the main thread. An IOException
     * leaves both the city and the postal code empty.
     */
    inner class GetCityTask : AsyncTask<Double, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Double?): String {
            var cityName = ""

            var gcd = Geocoder(this@REditProfileActivity, Locale.getDefault())

            var addresses: List<Address>? = null

            try {
                addresses = gcd.getFromLocation(params[0] ?: 0.0, params[1] ?: 0.0, 1)
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }

            if (addresses != null && addresses.size > 0) {
                cityName = addresses[0]?.locality ?: ""
            }
            // The picked place takes the postal code of the same address, or none.
            googlePlace?.postalCode = addresses?.firstOrNull()?.postalCode ?: ""

            return cityName
        }

        /**
         * Shows a spinner that cannot be cancelled, so the screen is blocked until onPostExecute
         * dismisses it.
         */
        override fun onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.progressDialog = ProgressDialog(this@REditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            else
                this.progressDialog = ProgressDialog(this@REditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            this.progressDialog?.setMessage("Getting address")
            this.progressDialog?.setCancelable(false)
            this.progressDialog?.setCanceledOnTouchOutside(false)
            this.progressDialog?.setIndeterminate(true)
            this.progressDialog?.show()
        }

        /**
         * Only now does tvLocation show the new address, which isValidInformation reads when the
         * user saves.
         */
        override fun onPostExecute(result: String) {
            this.progressDialog?.dismiss()

            googlePlace?.cityNow = result
            tvLocation?.setText(googlePlace?.name)
        }
    }

    /**
     * Uploads byteData to storage at TBL_STORAGE_USER/<uid>.jpg as image/jpeg, then saves the
     * profile. The success and failure listeners are bound to the activity and run on the main
     * thread; each sets photoUrl and raises uploadedProfilePhoto, which the background thread
     * waits on.
     */
    inner class ImageUploadProcessOperation : AsyncTask<String, Void, String>() {
        var progressDialog: ProgressDialog? = null
        var uploadedProfilePhoto = false

        override fun doInBackground(vararg params: String?): String {
            if (byteData != null) {

                val photoStorageRef = FirebaseStorage.getInstance().getReference().child(DBInfo.TBL_STORAGE_USER).child(FirebaseAuth.getInstance().getCurrentUser()?.uid + ".jpg")
                val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                val uploadTask = photoStorageRef.putBytes(byteData, metadata)

                uploadTask.addOnSuccessListener(this@REditProfileActivity, object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                        // photoUrl becomes the download URL reported by the snapshot, and that URL
                        // is part of the map saved in onPostExecute.
                        FirebaseManager.instance?.ME?.photoUrl = "" + taskSnapshot.downloadUrl?.toString()

                        Log.e("REditProfileActivity", "photoUrl -- " + FirebaseManager.instance?.ME?.photoUrl.toString())

                        uploadedProfilePhoto = true
                    }
                })

                uploadTask.addOnFailureListener(this@REditProfileActivity, object : OnFailureListener{
                    override fun onFailure(e: Exception) {
                        // On failure photoUrl is cleared, so the profile that is saved has no
                        // photo URL; the flag is still raised so the wait can end.
                        FirebaseManager.instance?.ME?.photoUrl = ""
                        uploadedProfilePhoto = true
                    }
                })
            } else {
                uploadedProfilePhoto = true
            }

            // Keeps the background thread here until a listener raises the flag or
            // Utils.isNetworkAvailable reports no network; in the second case onPostExecute takes
            // its no-connection branch.
            while (!uploadedProfilePhoto && Utils.isNetworkAvailable(this@REditProfileActivity)) {
                continue
            }

            return ""
        }

        override fun onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.progressDialog = ProgressDialog(this@REditProfileActivity)
            else
                this.progressDialog = ProgressDialog(this@REditProfileActivity, ProgressDialog.THEME_HOLO_LIGHT)
            this.progressDialog?.setMessage("Saving profile...")
            this.progressDialog?.setCancelable(false)
            this.progressDialog?.setCanceledOnTouchOutside(false)
            this.progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            this.progressDialog?.setIndeterminate(true)
            this.progressDialog?.show()
            // Resets the flag before doInBackground starts, so the wait cannot end on a value left
            // from an earlier run.
            uploadedProfilePhoto = false
        }

        override fun onPostExecute(result: String) {
            this.progressDialog?.dismiss()
            uploadedProfilePhoto = false

            // Without a network, the profile is not written and the activity stays open;
            // Utils.checkConnection is called instead.
            if (!Utils.isNetworkAvailable(this@REditProfileActivity)) {
                Utils.checkConnection(this@REditProfileActivity)
            } else {
                outputUserData()

                val userUpdate = HashMap<String, Any>()
                // The same whole-node update as the direct save in actionSave, but ME now also
                // carries the photoUrl set by the upload listener.
                userUpdate["/" + DBInfo.TBL_USER + "/" + FirebaseAuth.getInstance().getCurrentUser()?.uid] = FirebaseManager.instance?.ME!!.toMap()
                FirebaseDatabase.getInstance().getReference().updateChildren(userUpdate)

                finish()
            }
        }

        override fun onProgressUpdate(vararg values: Void?) {
        }
    }
}
