/*
 * Collects a driver's proof documents and vehicle details: ten photo slots (two for licence, two
 * for vehicle registration, two for insurance, four for the vehicle), car model and number, and a
 * riding location taken from a one-shot device fix plus a Google address lookup, or from the place
 * picker. onCreate fills the slots either from the current user held in FirebaseManager or with
 * blanks, and asks for a location fix when no stored place name exists. Tapping a slot records it
 * in selected and opens the Matisse gallery, and onActivityResult puts the picked Uri into that
 * slot's field and view. On submit the input is validated. In sign-up mode everything is returned
 * to the caller in the result intent. Otherwise the user, place and car fields are written to
 * Firebase Realtime Database, and when a photo changed ImageUploadProcessOperation uploads the
 * local images to Firebase Storage, gathers their download URLs into proofImages and writes them
 * before finishing.
 */
package com.belnovo.oops.activities.rider

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.support.v7.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.ProofImages
import com.belnovo.oops.models.User
import com.belnovo.oops.retrofit.GoogleApiService
import com.belnovo.oops.retrofit.GoogleApiService.PlaceAddressResponse
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.GifSizeFilter
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.belnovo.oops.views.CustomImageView
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.PlaceDetectionClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.belbezo.android.ProgressHUD
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.filter.Filter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for every tappable view, and as the LocationListener that
 * requestSingleUpdate delivers fixes to.
 */
class ProofRegisterActivity : AppCompatActivity(), View.OnClickListener, LocationListener {
    /**
     * Each of the ten slot views opens the gallery when tapped and then shows the picked image.
     * The insurance and vehicle views are numbered from 1, while their enum values and Uri fields
     * are numbered from 0.
     */
    var licenseDFront: CustomImageView? = null
    var licenseDBack: CustomImageView? = null
    var licenseVFront: CustomImageView? = null
    var licenseVBack: CustomImageView? = null
    var insurance1: CustomImageView? = null
    var insurance2: CustomImageView? = null
    var vehicle1: CustomImageView? = null
    var vehicle2: CustomImageView? = null
    var vehicle3: CustomImageView? = null
    var vehicle4: CustomImageView? = null
    /**
     * Shows the chosen place or detected address; tapping it opens the place picker.
     */
    var ridingLocation: TextView? = null
    var editCarModel: EditText? = null
    var editCarNumber: EditText? = null

    /**
     * Names the slot that the pending gallery pick belongs to. For example, whichItem.vehicle0
     * pairs with the view vehicle1 and the field urivehicle0.
     */
    enum class whichItem {
        licenseDFront, licenseDBack, licenseVFront, licenseVBack, insurance0, insurance1, vehicle0, vehicle1, vehicle2, vehicle3
    }

    /**
     * Written in onClick just before the gallery opens and read in onActivityResult, so only one
     * pick can be pending at a time.
     */
    var selected = whichItem.licenseDFront
    /**
     * URL strings for the ten slots. In edit mode it starts from the stored images, and the upload
     * task overwrites the entries it uploads. In sign-up mode submit rebuilds it from the Uri
     * fields.
     */
    var proofImages = ProofImages()
    /**
     * Stays null until a location lookup or a place pick fills it, and isValidInformation counts
     * null as an error.
     */
    var googlePlace: GooglePlace? = null

    /**
     * One Uri per slot: a content Uri from the gallery, or a value parsed from the stored proof
     * images. The upload task sends only the ones that are neither null nor http/https URLs.
     */
    var urilicense0: Uri? = null
    var urilicense1: Uri? = null
    var urivehicleregister0: Uri? = null
    var urivehicleregister1: Uri? = null
    var uriinsurance0: Uri? = null
    var uriinsurance1: Uri? = null
    var urivehicle0: Uri? = null
    var urivehicle1: Uri? = null
    var urivehicle2: Uri? = null
    var urivehicle3: Uri? = null

    /**
     * Blocks a second place-picker launch while one is open; it is cleared when the
     * PLACE_PICKER_REQUEST result arrives.
     */
    var isOpenAutoPlace = false

    var mPlaceDetectionClient: PlaceDetectionClient? = null
    /**
     * isChanged is set by a place pick or by car text that differs from the stored values, and
     * isPhotoChanged by any gallery pick. Submit refuses when both are false.
     */
    var isChanged = false
    var isPhotoChanged = false

    /**
     * Both come from the intent extras. A non-null user or a true sign-up flag makes onCreate show
     * blank slots instead of stored data.
     */
    var registerUser: User? = null
    var isSignup = false

    /**
     * Created on first use, when getCurrentLocation needs an address lookup.
     */
    val googleApiService: GoogleApiService by lazy {
        GoogleApiService.create()
    }
    /**
     * True while an address request is in flight. Both the network and GPS providers are asked for
     * one fix each, so a second fix that arrives during the request is ignored instead of starting
     * another request.
     */
    var isCalledPlaceDetectAPI = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proofregister)

        // Extras are optional: with none, registerUser stays null and isSignup false, which
        // selects the stored-data path below.
        if (intent != null) {
            var bundle = intent.extras
            if (bundle != null) {
                registerUser = bundle.getParcelable(IntentExtra.USER_PROFILE)
            }
            isSignup = intent.getBooleanExtra(IntentExtra.PROOFIMAGE_SIGNUP, false)
        }

        val ivBack = findViewById<ImageView>(R.id.proofregister_back)
        ivBack.setOnClickListener(this)

        val tvDone = findViewById<View>(R.id.proofregister_submit)
        tvDone.setOnClickListener(this)

        editCarModel = findViewById<EditText>(R.id.proofregister_carmodel)
        editCarNumber = findViewById<EditText>(R.id.proofregister_carnumber)

        licenseDFront = findViewById<CustomImageView>(R.id.proofregister_license_front)
        licenseDFront?.setOnClickListener(this)

        licenseDBack = findViewById<CustomImageView>(R.id.proofregister_license_back)
        licenseDBack?.setOnClickListener(this)

        licenseVFront = findViewById<CustomImageView>(R.id.proofregister_vehicle_front)
        licenseVFront?.setOnClickListener(this)

        licenseVBack = findViewById<CustomImageView>(R.id.proofregister_vehicle_back)
        licenseVBack?.setOnClickListener(this)

        insurance1 = findViewById<CustomImageView>(R.id.proofregister_insurance_front)
        insurance1?.setOnClickListener(this)

        insurance2 = findViewById<CustomImageView>(R.id.proofregister_insurance_back)
        insurance2?.setOnClickListener(this)

        vehicle1 = findViewById<CustomImageView>(R.id.proofregister_vehicle1)
        vehicle1?.setOnClickListener(this)

        vehicle2 = findViewById<CustomImageView>(R.id.proofregister_vehicle2)
        vehicle2?.setOnClickListener(this)

        vehicle3 = findViewById<CustomImageView>(R.id.proofregister_vehicle3)
        vehicle3?.setOnClickListener(this)

        vehicle4 = findViewById<CustomImageView>(R.id.proofregister_vehicle4)
        vehicle4?.setOnClickListener(this)

        ridingLocation = findViewById<TextView>(R.id.proofregister_location)
        ridingLocation?.setOnClickListener(this)

        mPlaceDetectionClient = Places.getPlaceDetectionClient(this, null)

        // Both flags start false, so a submit with nothing edited is refused.
        isChanged = false
        isPhotoChanged = false

        // A driver editing their own proof (no user passed, not sign-up) sees the stored data; any
        // other caller gets empty slots and automatic location detection.
        if (registerUser == null && !isSignup)
            bindData()
        else
            bindEmptyData()
    }

    /**
     * The Uri fields stay null here, so validation passes only after every slot has been picked.
     * The location fix, when allowed, arrives later in onLocationChanged.
     */
    fun bindEmptyData() {
        licenseDFront?.setImageData("")
        licenseDBack?.setImageData("")
        licenseVFront?.setImageData("")
        licenseVBack?.setImageData("")
        insurance1?.setImageData("")
        insurance2?.setImageData("")
        vehicle1?.setImageData("")
        vehicle2?.setImageData("")
        vehicle3?.setImageData("")
        vehicle4?.setImageData("")

        val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Without permission, a request goes out instead. When its result comes back with
        // Utils.PERMISSIONS_REQUEST_LOCATION, onRequestPermissionsResult makes the same two update
        // requests.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !== PackageManager.PERMISSION_GRANTED) {
            Utils.checkLocationPermission(this)
        } else {
            // The null looper makes the callbacks run on the calling thread's looper, which is the
            // main thread here. One request goes to each provider, so up to two fixes can arrive.
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null)
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
        }
    }

    /**
     * Copies each stored proof image into its view and its Uri field, so validation passes without
     * picking again. An edit that picks no new photo leaves isPhotoChanged false, and no upload
     * runs.
     */
    fun bindData() {
        licenseDFront?.setImageData(FirebaseManager.instance?.ME?.proofImages?.license0)
        licenseDBack?.setImageData(FirebaseManager.instance?.ME?.proofImages?.license1)
        licenseVFront?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicleregister0)
        licenseVBack?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicleregister1)
        insurance1?.setImageData(FirebaseManager.instance?.ME?.proofImages?.insurance0)
        insurance2?.setImageData(FirebaseManager.instance?.ME?.proofImages?.insurance1)
        vehicle1?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicle0)
        vehicle2?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicle1)
        vehicle3?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicle2)
        vehicle4?.setImageData(FirebaseManager.instance?.ME?.proofImages?.vehicle3)

        urilicense0 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.license0)
        urilicense1 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.license1)

        urivehicleregister0 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicleregister0)
        urivehicleregister1 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicleregister1)

        uriinsurance0 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.insurance0)
        uriinsurance1 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.insurance1)

        urivehicle0 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicle0)
        urivehicle1 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicle1)
        urivehicle2 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicle2)
        urivehicle3 = Uri.parse(FirebaseManager.instance?.ME?.proofImages?.vehicle3)

        // With no stored place name, the location is detected again; otherwise the stored place is
        // reused and its name is shown.
        if (TextUtils.isEmpty(FirebaseManager.instance?.ME?.googlePlace?.name)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !== PackageManager.PERMISSION_GRANTED) {
                Utils.checkLocationPermission(this)
            } else {
                val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null)
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
            }
        } else {
            googlePlace = FirebaseManager.instance?.ME?.googlePlace
            ridingLocation?.text = FirebaseManager.instance?.ME?.googlePlace?.name
        }

        // Starting from the stored images means slots that are not uploaded again keep their
        // current URLs when the upload task writes the whole set.
        proofImages = FirebaseManager.instance?.ME?.proofImages ?: ProofImages()
        editCarModel?.setText(FirebaseManager.instance?.ME?.carModel)
        editCarNumber?.setText(FirebaseManager.instance?.ME?.carNumber)
    }

    /**
     * Dismisses any HUD still showing before the activity is torn down.
     */
    override fun onDestroy() {
        hideProgressHUD()
        super.onDestroy()
    }

    /**
     * Asks the Geocoder for at most one address and returns its locality, or "" when the list is
     * null or empty. The call can block and throws IOException when geocoding fails; both callers
     * catch this and fall back to "".
     */
    @Throws(IOException::class)
    fun getCityNameByCoordinates(lat: Double, lon: Double): String {
        val addresses: List<Address>?

        val gcd = Geocoder(this, Locale.getDefault())
        addresses = gcd.getFromLocation(lat, lon, 1)

        return if (addresses != null && addresses.size > 0)
            addresses[0].locality
        else
            ""

    }

    /**
     * Same lookup as getCityNameByCoordinates, but returns the first address's postal code.
     */
    @Throws(IOException::class)
    fun getPostCodeByCoordinates(lat: Double, lon: Double): String {
        val addresses: List<Address>?

        val gcd = Geocoder(this, Locale.getDefault())
        addresses = gcd.getFromLocation(lat, lon, 1)

        return if (addresses != null && addresses.size > 0)
            addresses[0].postalCode
        else
            ""

    }

    /**
     * Runs only when fine location is granted and no lookup is in flight. It sends the fix as
     * "lat,lng" (for example 51.5 and -0.12 become "51.5,-0.12") with the app's API key. On a
     * non-empty reply it fills googlePlace from the first address, then adds the city and postal
     * code by reverse geocoding.
     */
    fun getCurrentLocation(location: Location?) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) === PackageManager.PERMISSION_GRANTED && !isCalledPlaceDetectAPI) {
            isCalledPlaceDetectAPI = true

            showProgressHUD("")
            var locationStr: String = "" + location?.latitude + "," + location?.longitude
            Log.e("ProofRegister", "location $locationStr")
            val callResponse = googleApiService.getAddress(locationStr, resources.getString(R.string.google_api_key))
            callResponse.enqueue(object : Callback<PlaceAddressResponse> {
                // On failure googlePlace is left as it was, and clearing the flag lets a later fix
                // try again.
                override fun onFailure(call: Call<PlaceAddressResponse>?, t: Throwable?) {
                    hideProgressHUD()
                    isCalledPlaceDetectAPI = false
                }

                override fun onResponse(call: Call<PlaceAddressResponse>?, response: Response<PlaceAddressResponse>?) {
                    val data = response?.body()
                    hideProgressHUD()
                    // A missing body or address list counts as 0 results, which leaves googlePlace
                    // unchanged.
                    val count = data?.addresses?.size ?: 0
                    if (count > 0) {
                        if (googlePlace == null)
                            googlePlace = GooglePlace()
                        googlePlace?.latitude = location?.latitude ?: 0.0
                        googlePlace?.longitude = location?.longitude ?: 0.0
                        googlePlace?.name = data?.addresses?.get(0)?.formattedAddress ?: ""
                        googlePlace?.placeId = data?.addresses?.get(0)?.placeId ?: ""
                        var cityname: String
                        var postalcode: String
                        // If the city lookup throws, the formatted address is shown and the city
                        // is stored as "".
                        try {
                            cityname = getCityNameByCoordinates(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
                            ridingLocation?.text = cityname
                        } catch (e: Exception) {
                            cityname = ""
                            e.printStackTrace()
                            Log.e("EditProfile", "error " + e.message)
                            ridingLocation?.text = googlePlace?.name
                        }
                        // A postal-code failure stores "" and does not affect the city result.
                        try {
                            postalcode = getPostCodeByCoordinates(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
                        } catch (e: Exception) {
                            postalcode = ""
                            e.printStackTrace()
                            Log.e("EditProfile", "error " + e.message)
                        }

                        googlePlace?.cityNow = cityname
                        googlePlace?.postalCode = postalcode
                        // This runs after both lookups, so the field shows the formatted address
                        // whichever branch ran above.
                        ridingLocation?.text = googlePlace?.name
                    }
                    // Cleared on the success path as well, whether or not any address came back.
                    isCalledPlaceDetectAPI = false
                }
            })
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Each slot tap records its target before opening the gallery, because the result
            // comes back only with REQUEST_CODE_CHOOSE and not with the slot.
            R.id.proofregister_license_front -> {
                selected = whichItem.licenseDFront
                addImageFromGallery()
            }
            R.id.proofregister_license_back -> {
                selected = whichItem.licenseDBack
                addImageFromGallery()
            }
            R.id.proofregister_vehicle_front -> {
                selected = whichItem.licenseVFront
                addImageFromGallery()
            }
            R.id.proofregister_vehicle_back -> {
                selected = whichItem.licenseVBack
                addImageFromGallery()
            }
            R.id.proofregister_insurance_front -> {
                selected = whichItem.insurance0
                addImageFromGallery()
            }
            R.id.proofregister_insurance_back -> {
                selected = whichItem.insurance1
                addImageFromGallery()
            }
            R.id.proofregister_vehicle1 -> {
                selected = whichItem.vehicle0
                addImageFromGallery()
            }
            R.id.proofregister_vehicle2 -> {
                selected = whichItem.vehicle1
                addImageFromGallery()
            }
            R.id.proofregister_vehicle3 -> {
                selected = whichItem.vehicle2
                addImageFromGallery()
            }
            R.id.proofregister_vehicle4 -> {
                selected = whichItem.vehicle3
                addImageFromGallery()
            }
            R.id.proofregister_location -> {
                // The flag is set only after the launch succeeds, so a Play Services exception
                // leaves the picker available for another tap.
                if (!isOpenAutoPlace) {
                    try {
                        val builder = PlacePicker.IntentBuilder()
                        startActivityForResult(builder.build(this@ProofRegisterActivity), PLACE_PICKER_REQUEST)
                        isOpenAutoPlace = true
                    } catch (e: GooglePlayServicesRepairableException) {
                        e.printStackTrace()
                    } catch (e: GooglePlayServicesNotAvailableException) {
                        e.printStackTrace()
                    }
                }
            }
            R.id.proofregister_back -> onBackPressed()
            // Submit flow: validate, trim the car text, refuse if nothing changed, then either
            // return the data (sign-up) or write to Firebase and upload the changed photos.
            R.id.proofregister_submit -> {
                if (isValidInformation()) {
                    // Removes leading whitespace with "^\\s*" and trailing whitespace with the
                    // possessive "\\s++$"; for example "  Civic  " becomes "Civic". Inner spaces
                    // stay.
                    val carmodel = ("" + editCarModel?.text).replaceFirst("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
                    val carnumber = ("" + editCarNumber?.text).replaceFirst("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
                    // TextUtils.equals treats two nulls as equal, but the trimmed text is never
                    // null, so a null stored value always counts as a change.
                    if (!TextUtils.equals(carmodel, FirebaseManager.instance?.ME?.carModel) || !TextUtils.equals(carnumber, FirebaseManager.instance?.ME?.carNumber)) {
                        isChanged = true
                    }

                    if (!isChanged && !isPhotoChanged) {
                        Toast.makeText(this@ProofRegisterActivity, "Please fill all fields or update any field", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Sign-up does no upload and no database write here. The Uris (possibly local
                    // content Uris) go back as strings in a new ProofImages, together with the
                    // place and car fields, under RESULT_OK.
                    if (isSignup) {
                        proofImages = ProofImages()
                        proofImages.license0 = urilicense0?.toString() ?: ""
                        proofImages.license1 = urilicense1?.toString() ?: ""
                        proofImages.vehicleregister0 = urivehicleregister0?.toString() ?: ""
                        proofImages.vehicleregister1 = urivehicleregister1?.toString() ?: ""
                        proofImages.insurance0 = uriinsurance0?.toString() ?: ""
                        proofImages.insurance1 = uriinsurance1?.toString() ?: ""
                        proofImages.vehicle0 = urivehicle0?.toString() ?: ""
                        proofImages.vehicle1 = urivehicle1?.toString() ?: ""
                        proofImages.vehicle2 = urivehicle2?.toString() ?: ""
                        proofImages.vehicle3 = urivehicle3?.toString() ?: ""

                        val returnIntent = Intent()
                        var args = Bundle()
                        args.putParcelable(IntentExtra.PROOFIMAGE_ITEM, proofImages)
                        args.putParcelable(IntentExtra.GOOGLEPLACE_ITEM, googlePlace)
                        returnIntent.putExtras(args)
                        returnIntent.putExtra("carmodel", carmodel)
                        returnIntent.putExtra("carnumber", carnumber)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                        return
                    }

                    // Writes the whole user map and the email entry in a single multi-path
                    // updateChildren, then makes this user the current ME. The writes below build
                    // their paths from ME's userId, so this assignment has to come first.
                    if (registerUser != null) {
                        val userUpdates = hashMapOf<String, Any?>()
                        userUpdates["/${User.TABLE_NAME}/" + registerUser?.userId] = registerUser!!.toMap()
                        userUpdates["/" + DBInfo.TBL_EMAIL + "/" + registerUser?.userId + "/" + DBInfo.TBL_EMAIL] = registerUser?.userEmail!!
                        FirebaseDatabase.getInstance().reference.updateChildren(userUpdates)
                        FirebaseManager.instance?.ME = registerUser!!
                    }

                    // The place is saved as a map, and address, city and postal code are also
                    // written as separate fields. USER_ACCEPTED is set to false each time a place
                    // is saved.
                    if (googlePlace != null) {
                        FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_GOOGLEPLACE).setValue(googlePlace?.toMap())
                        FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_ADDRESS).setValue(googlePlace?.name)
                        FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_CITY).setValue(googlePlace?.cityNow)
                        FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_POSTALCODE).setValue(googlePlace?.postalCode)
                        FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_ACCEPTED).setValue(false)
                    }

                    // Updates the local copy; with no place it stores an empty GooglePlace rather
                    // than null.
                    FirebaseManager.instance?.ME?.googlePlace = googlePlace ?: GooglePlace()

                    // The car fields are written on every submit that gets this far, changed or
                    // not.
                    FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_CARMODEL).setValue(carmodel)
                    FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_CARNUMBER).setValue(carnumber)

                    FirebaseManager.instance?.ME?.carModel = carmodel
                    FirebaseManager.instance?.ME?.carNumber = carnumber

                    // When photos changed, the upload task finishes the activity once the uploads
                    // succeed. Otherwise it finishes now with RESULT_OK.
                    if (isPhotoChanged) {
                        val task = ImageUploadProcessOperation()
                        task.execute("")
                    } else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // maxSelectable(1) in addImageFromGallery means index 0 is the single picked image. A
        // cancelled pick leaves the slot and isPhotoChanged unchanged.
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {
                when (selected) {
                    whichItem.licenseDFront -> {
                        urilicense0 = Matisse.obtainResult(data)[0]
                        licenseDFront?.setImageData(urilicense0)
                        isPhotoChanged = true
                    }
                    whichItem.licenseDBack -> {
                        urilicense1 = Matisse.obtainResult(data)[0]
                        licenseDBack?.setImageData(urilicense1)
                        isPhotoChanged = true
                    }
                    whichItem.licenseVFront -> {
                        urivehicleregister0 = Matisse.obtainResult(data)[0]
                        licenseVFront?.setImageData(urivehicleregister0)
                        isPhotoChanged = true
                    }
                    whichItem.licenseVBack -> {
                        urivehicleregister1 = Matisse.obtainResult(data)[0]
                        licenseVBack?.setImageData(urivehicleregister1)
                        isPhotoChanged = true
                    }
                    whichItem.insurance0 -> {
                        uriinsurance0 = Matisse.obtainResult(data)[0]
                        insurance1?.setImageData(uriinsurance0)
                        isPhotoChanged = true
                    }
                    whichItem.insurance1 -> {
                        uriinsurance1 = Matisse.obtainResult(data)[0]
                        insurance2?.setImageData(uriinsurance1)
                        isPhotoChanged = true
                    }
                    whichItem.vehicle0 -> {
                        urivehicle0 = Matisse.obtainResult(data)[0]
                        vehicle1?.setImageData(urivehicle0)
                        isPhotoChanged = true
                    }
                    whichItem.vehicle1 -> {
                        urivehicle1 = Matisse.obtainResult(data)[0]
                        vehicle2?.setImageData(urivehicle1)
                        isPhotoChanged = true
                    }
                    whichItem.vehicle2 -> {
                        urivehicle2 = Matisse.obtainResult(data)[0]
                        vehicle3?.setImageData(urivehicle2)
                        isPhotoChanged = true
                    }
                    whichItem.vehicle3 -> {
                        urivehicle3 = Matisse.obtainResult(data)[0]
                        vehicle4?.setImageData(urivehicle3)
                        isPhotoChanged = true
                    }
                }
            }
        } else if (requestCode === PLACE_PICKER_REQUEST) {
            // Cleared for any result code, so the picker can be opened again after a cancel.
            isOpenAutoPlace = false

            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(data, this)
                if (googlePlace == null)
                    googlePlace = GooglePlace()
                googlePlace?.latitude = place.latLng.latitude
                googlePlace?.longitude = place.latLng.longitude
                googlePlace?.name = place.address.toString()
                googlePlace?.placeId = place.id
                var cityname: String
                var postalcode: String
                // City and postal code share one try. If the postal-code lookup throws after the
                // city succeeded, the catch still sets both to "".
                try {
                    cityname = getCityNameByCoordinates(place.latLng.latitude, place.latLng.longitude)
                    postalcode = getPostCodeByCoordinates(place.latLng.latitude, place.latLng.longitude)
                } catch (e: Exception) {
                    cityname = ""
                    postalcode = ""
                    e.printStackTrace()
                }
                googlePlace?.cityNow = cityname
                googlePlace?.postalCode = postalcode

                ridingLocation?.text = place.address.toString()
                // A place pick counts as a change even if the same place is chosen again.
                isChanged = true
            }
        }
    }

    /**
     * Gives the caller RESULT_CANCELED and no data, whatever has been picked.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Opens the picker only when both storage-read and camera permissions are granted. Otherwise
     * it requests them, and nothing reopens the gallery after a grant, because
     * onRequestPermissionsResult handles location only, so the user has to tap the slot again.
     */
    fun addImageFromGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) === PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) === PackageManager.PERMISSION_GRANTED) {

            // One JPEG, BMP or PNG image in portrait, passed through GifSizeFilter. The result
            // returns to onActivityResult under REQUEST_CODE_CHOOSE.
            Matisse.from(this)
                    .choose(MimeType.of(MimeType.JPEG, MimeType.BMP, MimeType.PNG))
                    .countable(true)
                    .maxSelectable(1)
                    .addFilter(GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(GlideEngine())
                    .forResult(REQUEST_CODE_CHOOSE)
        } else {
            Utils.checkPermission(this)
        }
    }

    /**
     * Can be called once per provider. The in-flight flag in getCurrentLocation limits overlapping
     * lookups.
     */
    override fun onLocationChanged(location: Location?) {
        getCurrentLocation(location)
    }

    /**
     * The remaining LocationListener callbacks are required by the interface and do nothing here.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == Utils.PERMISSIONS_REQUEST_LOCATION){

            // Checks the permission again instead of reading grantResults. On a grant it asks both
            // providers for one fix; on a denial it shows a settings hint.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) === PackageManager.PERMISSION_GRANTED) {

                val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null)
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
            } else {
                AlertFactory.showAlert(this, "", "Check your permissions in Settings -> Apps -> \nOops -> Permissions")
            }
        }
    }

    /**
     * Dismisses any HUD already showing, so only one is shown at a time. Any exception while
     * showing it is logged and swallowed, so the caller goes on without a HUD.
     */
    fun showProgressHUD(title: String) {
        try {
            if (mProgressDialog != null)
                mProgressDialog?.dismiss()
            mProgressDialog = ProgressHUD.show(this, title, true)
            if (mProgressDialog != null)
                mProgressDialog?.show()
        } catch (e: Exception) {
            Log.e("ProofRegister", "error")
        }

    }

    /**
     * Can be called with no HUD showing; in that case it only clears the field.
     */
    fun hideProgressHUD() {
        if (mProgressDialog != null)
            mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    /**
     * Uploads the changed photos. onPreExecute, on the main thread, shows a non-cancelable dialog
     * and queues the ten Uris. doInBackground starts the uploads and waits until every slot has
     * been counted. onPostExecute writes proofImages, or reports the failure and keeps the
     * activity open.
     */
    inner class ImageUploadProcessOperation : AsyncTask<String, Void, String>() {
        /**
         * The position of each Uri in this list sets its file name and so the proofImages field
         * its URL goes to; it must match the order used in onPreExecute and the when on fileName.
         */
        var mPaths: ArrayList<Uri?> = ArrayList()
        /**
         * Atomic because it is incremented on the background thread for skipped slots and in
         * main-thread listeners, while the background loop reads it.
         */
        var mUploadedImages = AtomicInteger(0)
        /**
         * Set by any failed upload, and read in onPostExecute to decide whether to save.
         */
        var mUploadFailed = false
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String?): String {
            for (i in 0 until mPaths.size) {
                var path = mPaths[i]
                // Null and remote Uris count as done at once. For example, if only slot 3 was
                // picked again, nine slots are counted here and one upload is started.
                if (path == null || URLUtil.isHttpUrl(path.toString()) || URLUtil.isHttpsUrl(path.toString())) {
                    mUploadedImages.incrementAndGet()
                    continue
                }

                // The index gives the name: index 4 becomes "image4", stored as "image4.jpg" and
                // mapped to insurance0.
                val fileName = "image$i"

                // If decoding fails, the bitmap is null and the original file is uploaded as is.
                val bitmap: Bitmap? = try {
                    MediaStore.Images.Media.getBitmap(contentResolver, path)
                } catch (e: Exception) {
                    null
                }

                // The path is TBL_STORAGE_SPOT/userId/imageN.jpg, so uploading a slot again
                // replaces the same object.
                val storageReference = FirebaseStorage.getInstance().getReference(DBInfo.TBL_STORAGE_SPOT).child(("/" + FirebaseManager.instance?.ME?.userId + "/" + fileName + ".jpg"))
                val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                val uploadTask = if (bitmap != null) {
                    val baos = ByteArrayOutputStream()
                    // Re-encodes the image as JPEG at quality 90, so that BMP and PNG picks also
                    // match the image/jpeg content type.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                    val data: ByteArray = baos.toByteArray()
                    storageReference.putBytes(data, metadata)
                } else
                    storageReference.putFile(path, metadata)
                // The listeners run on the main thread, also while the activity is stopped. Both
                // success and failure increase the counter, so a failed slot still lets the wait
                // below finish.
                uploadTask.addOnSuccessListener { taskSnapshot ->
                    // File names follow the order in which the images are queued in onPreExecute
                    val url = taskSnapshot.downloadUrl.toString()
                    when (fileName) {
                        "image0" -> proofImages.license0 = url
                        "image1" -> proofImages.license1 = url
                        "image2" -> proofImages.vehicleregister0 = url
                        "image3" -> proofImages.vehicleregister1 = url
                        "image4" -> proofImages.insurance0 = url
                        "image5" -> proofImages.insurance1 = url
                        "image6" -> proofImages.vehicle0 = url
                        "image7" -> proofImages.vehicle1 = url
                        "image8" -> proofImages.vehicle2 = url
                        "image9" -> proofImages.vehicle3 = url
                    }
                    // Counted after the URL is stored, so once the count is complete every
                    // successful slot's URL is already in proofImages.
                    mUploadedImages.incrementAndGet()
                }.addOnFailureListener {
                    // A failed slot keeps its previous value in proofImages, but the flag stops
                    // the whole set from being saved.
                    mUploadFailed = true
                    mUploadedImages.incrementAndGet()
                }
            }

            // Wait until every upload has finished or the network is lost
            while (mUploadedImages.get() < mPaths.size && Utils.isNetworkAvailable(this@ProofRegisterActivity)) {
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            progressDialog?.dismiss()
            // Reset so that a later run starts counting from zero.
            mUploadedImages.set(0)
            // If the network was lost or an upload failed, nothing is written to the database and
            // the activity stays open, so the user can submit again.
            if (!Utils.isNetworkAvailable(this@ProofRegisterActivity))
                Utils.checkConnection(this@ProofRegisterActivity)
            else if (mUploadFailed)
                Toast.makeText(this@ProofRegisterActivity, "Uploading driver information failed. Please try again", Toast.LENGTH_SHORT).show()
            else {
                // Writes all ten entries at once, including unchanged slots, which keep the URLs
                // loaded in bindData.
                FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_USER + "/" + FirebaseManager.instance?.ME?.userId + "/" + DBInfo.USER_PROOFIMAGES).setValue(proofImages.toMap())
                FirebaseManager.instance?.ME?.proofImages = proofImages

                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        override fun onPreExecute() {
            // Below Lollipop the dialog uses the Holo light theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = ProgressDialog(this@ProofRegisterActivity)
            else
                progressDialog = ProgressDialog(this@ProofRegisterActivity, ProgressDialog.THEME_HOLO_LIGHT)
            progressDialog!!.setMessage("Uploading driver information...")
            // Not cancelable and not dismissable by touch, so the form cannot be used while
            // uploads run.
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.show()

            mUploadedImages.set(0)

            // Queue order image0 to image9: licence front/back, registration front/back, insurance
            // 0/1, vehicle 0 to 3.
            mPaths.add(urilicense0)
            mPaths.add(urilicense1)
            mPaths.add(urivehicleregister0)
            mPaths.add(urivehicleregister1)
            mPaths.add(uriinsurance0)
            mPaths.add(uriinsurance1)
            mPaths.add(urivehicle0)
            mPaths.add(urivehicle1)
            mPaths.add(urivehicle2)
            mPaths.add(urivehicle3)
        }

        /**
         * Nothing calls publishProgress, so this is never triggered.
         */
        override fun onProgressUpdate(vararg values: Void?) {

        }
    }

    companion object {
        /**
         * Request codes that tell gallery results apart from place-picker results in
         * onActivityResult.
         */
        val REQUEST_CODE_CHOOSE = 3013
        val PLACE_PICKER_REQUEST = 3014
    }

    /**
     * The single HUD shared by showProgressHUD and hideProgressHUD.
     */
    var mProgressDialog: ProgressHUD? = null
    private var isValidInformation = false

    fun setValidInformation(valid: Boolean) {
        isValidInformation = valid
    }

    /**
     * Counts problems across the ten Uris, the two car fields and the place. With one or more it
     * shows an alert, with a singular message for exactly one problem, and returns false. For
     * example, all slots filled but a car number of "  " gives 1 error and the singular message.
     */
    fun isValidInformation(): Boolean {
        var result = true

        var errorCount = 0

        // A null Uri fails the null check, since its toString here is "null"; an empty Uri, such
        // as one parsed from an empty stored string, fails isEmpty.
        if (TextUtils.isEmpty(urilicense0.toString()) || urilicense0 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urilicense1.toString()) || urilicense1 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicleregister0.toString()) || urivehicleregister0 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicleregister1.toString()) || urivehicleregister1 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(uriinsurance0.toString()) || uriinsurance0 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(uriinsurance1.toString()) || uriinsurance1 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicle0.toString()) || urivehicle0 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicle1.toString()) || urivehicle1 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicle2.toString()) || urivehicle2 == null) {
            errorCount++
        }
        if (TextUtils.isEmpty(urivehicle3.toString()) || urivehicle3 == null) {
            errorCount++
        }

        var temp = "" + editCarModel?.text
        // Removes all whitespace for this check only, so "   " becomes "" and counts as an error,
        // while "A 1" becomes "A1" and passes. Submit trims only the ends.
        temp = "" + temp?.replace("\\s+".toRegex(), "")
        if (TextUtils.isEmpty(temp) || temp.length < 1) {
            errorCount++
        }
        temp = "" + editCarNumber?.text
        temp = temp.replace("\\s+".toRegex(), "")
        if (TextUtils.isEmpty(temp) || temp.length < 1) {
            errorCount++
        }
        if (googlePlace == null)
        {
            errorCount++
        }

        if (errorCount > 0) {
            var message = if (errorCount == 1) "We detected an error. Help me review your answer and try again." else "We detected a few errors. Help me review your answers and try again."
            // All three alert buttons only dismiss it, and the user stays on the form to correct
            // it.
            AlertFactory.showAlert(this, "Warning", message, "Ok", "", object : AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickDone(dialog: AlertDialog) {
                    dialog.dismiss()
                }
            })
            result = false
        }

        return result
    }
}
