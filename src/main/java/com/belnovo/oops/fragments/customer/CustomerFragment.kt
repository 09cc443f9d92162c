/*
 * Lets a customer build a delivery request on a map, offers it to nearby drivers, follows the
 * chosen driver and hands over to payment. Location updates fill the pickup through reverse
 * geocoding, place pickers fill pickup and delivery, and searchRoute, beginSearch and calculateFee
 * then price the trip. The search button checks the form with isValidInformation, then searchRider
 * writes the request and runs a GeoFire query that offers the job to each driver entering the
 * radius. When a driver writes its id back, riderGetListener and removeRequestFromDB turn the
 * request into a picked ride and RiderInformation takes over the panel. rideRequest,
 * selectedRideStatus and riderArrays are shared by these steps, and every Firebase listener
 * attached here is detached in onDestroyView or onDestroy.
 */
package com.belnovo.oops.fragments.customer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.rider.RDetailProfileActivity
import com.belnovo.oops.constants.Constant
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.RideStatus
import com.belnovo.oops.models.User
import com.belnovo.oops.payment.PayServiceActivity
import com.belnovo.oops.payment.PaymentInformationActivity
import com.belnovo.oops.retrofit.GoogleApiService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.HoursConverter
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.belnovo.oops.views.WaitAlert
import com.belnovo.oops.views.WaitAlertClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD

import io.reactivex.disposables.Disposable

import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own map, marker, click, location and wait-dialog listener, so the callbacks below
 * run on the main thread against the same fields.
 */
class CustomerFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener, GoogleMap.OnMapClickListener, LocationListener, GoogleMap.OnMyLocationChangeListener, WaitAlertClickListener {

    /**
     * Created on first use. Both the address lookup in getCurrentLocation and the distance lookup
     * in beginSearch go through it.
     */
    val googleApiService: GoogleApiService by lazy { GoogleApiService.create() }
    /**
     * Drivers that entered the search radius during the current search. riderGetListener looks up
     * the accepting driver here, and removeRequestFromDB clears each one's accept entry.
     * searchRider empties it before each search.
     */
    var riderArrays: ArrayList<RideStatus> = arrayListOf()
    /**
     * The request being built or followed. The saved picked ride replaces it on load, and a
     * successful payment resets it to a new Ride.
     */
    var rideRequest: Ride = Ride()

    /**
     * Read from resources in onCreateView and passed to the address lookup.
     */
    var googleKey = ""

    var mGoogleMap: GoogleMap? = null
    var mMapView: MapView? = null

    /**
     * Marker of the assigned driver. rideStatusListener creates it on the first position update
     * and moves it afterwards; because showRideRequest sets it to null, the next update creates a
     * new one.
     */
    var mSelectedDriverMarker: Marker? = null
    var mDeliveryMarker: Marker? = null

    /**
     * Scaled marker bitmaps built once in onCreateView from MARKER_SIZE.
     */
    var icDriver: BitmapDescriptor? = null
    var icDelivery: BitmapDescriptor? = null

    /**
     * onCreate sets it to 0,0. Several methods treat 0,0 as having no location yet and skip their
     * work.
     */
    var myLocation: Location? = null
    /**
     * True only while a search runs, and geoQueryListener ignores entering drivers otherwise. It
     * is cleared when the GeoFire query is ready or fails, when the wait dialog is cancelled and
     * when a driver id arrives.
     */
    var isFindingDriver = false

    var tvPickupLocation: TextView? = null
    var tvDeliveryLocation: TextView? = null
    var editFee: TextView? = null
    var editTip: EditText? = null
    var editInstruction: EditText? = null

    /**
     * A fresh player is created by each startPlay; stopPlay stops and releases the current one.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * At most one HUD is held, because showProgressHUD dismisses the old one first.
     */
    var mProgressDialog: ProgressHUD? = null
    var disposable: Disposable? = null

    /**
     * Lets onMyLocationChange move the camera only on the first map location after the view is
     * created.
     */
    var isMyLocationChanged = false
    /**
     * Blocks a second place picker from opening before the first one returns; onActivityResult
     * resets it.
     */
    var isOpenAutoPlace = false

    /**
     * Status of the driver chosen for the ride. It comes from riderArrays during a search or from
     * the driver's status node on load, and it is set to null on payment or when the saved ride is
     * empty.
     */
    var selectedRideStatus: RideStatus? = null
    /**
     * GeoFire radius query around myLocation; its listeners are removed when the search ends and
     * in onDestroy.
     */
    var geoQuery: GeoQuery? = null
    /**
     * Watches the driver id field of this customer's request node during a search.
     */
    var riderQuery: Query? = null

    /**
     * Arrived, pickup and destination nodes of this customer, plus the picked ride's driver id and
     * the driver's status; all are attached in onCreateView and detached in onDestroyView.
     */
    var arriveQuery: Query? = null
    var pickupQuery: Query? = null
    var destQuery: Query? = null
    var pickedQuery: Query? = null
    var driverStatusQuery: Query? = null
    var driverStatusListener: ValueEventListener? = null

    /**
     * The request form and the driver panel; showRideRequest keeps exactly one of them visible.
     */
    var rideRequestContainer: View? = null
    var riderContainer: View? = null

    var riderInformation: RiderInformation? = null
    var tvPayment: TextView? = null
    var tvPaymentBrand: TextView? = null

    var tvCancel: TextView? = null

    /**
     * GeoFire over the ride status node, created in onCreateView and used by searchRider.
     */
    var geoFire: GeoFire? = null
    /**
     * Keeps a single reverse geocoding call in flight. It is set before the call is enqueued and
     * cleared in both callbacks.
     */
    var isCalledPlaceDetectAPI = false
    /**
     * Blocks repeated taps on the driver info while its profile loads; onPause also resets it.
     */
    var isOpenProfile = false
    var isArrived = false
    private var isValidInformation: Int = 0

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    /**
     * The ride object exists before onCreateView, so bindData and the place results always have
     * one to fill.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRideRequest()
        riderArrays = arrayListOf()

        // A placeholder at 0,0 rather than null, so location checks read it as no location yet.
        myLocation = Location("gps")
        myLocation?.latitude = 0.0
        myLocation?.longitude = 0.0
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stores the application context in the shared companion field, replacing the one
        // newInstance set; location, permission and notification calls read it.
        mContext = activity.applicationContext

        googleKey = activity.resources.getString(R.string.google_api_key)

        val view = inflater?.inflate(R.layout.fragment_customer_home, container, false)

        val resource = this.resources

        // Both icons are scaled to MARKER_SIZE, which newInstance sets to a fifteenth of the
        // screen width; on a 1080 px wide screen that is 72 px.
        icDriver = BitmapDescriptorFactory.fromBitmap(Utils.scaleBitmap(BitmapFactory.decodeResource(resource,
                resource.getIdentifier("ic_driver", "drawable", mContext?.packageName)), MARKER_SIZE))
        icDelivery = BitmapDescriptorFactory.fromBitmap(Utils.scaleBitmap(BitmapFactory.decodeResource(resource,
                resource.getIdentifier("ic_delivery", "drawable", mContext?.packageName)), MARKER_SIZE))

        val ivNavigation = view?.findViewById<View>(R.id.customer_navigation)
        ivNavigation?.setOnClickListener(this)

        isMyLocationChanged = false
        isCalledPlaceDetectAPI = false

        tvPickupLocation = view?.findViewById(R.id.customer_pick_text)
        tvPickupLocation?.setOnClickListener(this)

        tvDeliveryLocation = view?.findViewById(R.id.customer_delivery_text)
        tvDeliveryLocation?.setOnClickListener(this)

        tvCancel = view?.findViewById(R.id.customer_rider_cancel)
        tvCancel?.setOnClickListener(this)

        val vSearch = view?.findViewById<View>(R.id.customer_search_rider)
        vSearch?.setOnClickListener(this)

        editFee = view?.findViewById(R.id.customer_fee_edit)
        editTip = view?.findViewById(R.id.customer_tip_edit)
        // Limits the tip to five whole digits and two decimals, as traced in
        // DecimalDigitsInputFilter.
        editTip?.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2))
        editInstruction = view?.findViewById(R.id.customer_instructions)

        tvPayment = view?.findViewById(R.id.customer_payment_text)
        tvPayment?.setOnClickListener(this)

        tvPaymentBrand = view?.findViewById(R.id.customer_payment_title)

        rideRequestContainer = view?.findViewById(R.id.customer_request_container)
        riderContainer = view?.findViewById(R.id.customer_rider_container)
        // The layout must contain the rider container, or the non-null assertion throws here.
        riderInformation = RiderInformation(activity, riderContainer!!)

        mMapView = view?.findViewById(R.id.customer_mapview)
        // MapView needs the host lifecycle forwarded: onCreate here, then onStart, onResume,
        // onPause, onLowMemory and onDestroy in the matching callbacks. getMapAsync calls
        // onMapReady once the map is ready.
        mMapView?.onCreate(savedInstanceState)
        mMapView?.getMapAsync(this)

        // The saved picked ride is only loaded when no ride is held in memory. If it names a
        // driver, that driver's status is watched until onDestroyView.
        if (Ride.isEmpty(rideRequest)) {
            // Every branch of the callbacks below hides this HUD again.
            showProgressHUD("")
            val databaseReference = FirebaseDatabase.getInstance().reference
            databaseReference.child(DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId())
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            if (dataSnapshot!!.exists()) {
                                selectedRideStatus = null
                                // The saved picked record replaces the in-memory ride, driver id
                                // included.
                                rideRequest = (dataSnapshot?.getValue<Ride>(Ride::class.java)!!)

                                if (!Ride.isEmpty(rideRequest!!)) {
                                    // Watches only the driver id field of the picked record.
                                    // pickedListener treats its disappearance as a cancel by the
                                    // driver.
                                    pickedQuery = databaseReference.child(DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId() +
                                            "/" + DBInfo.REQUEST_DRIVERID)
                                    pickedQuery?.addValueEventListener(pickedListener)
                                    // Follows the whole status of the driver named in the saved
                                    // ride. Each change sets selectedRideStatus and calls
                                    // bindData, which shows the driver panel.
                                    driverStatusQuery = databaseReference.child(DBInfo.TBL_RIDESTATUS + "/" + rideRequest?.driverId)
                                    driverStatusListener = driverStatusQuery?.addValueEventListener(object : ValueEventListener {
                                                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                                                    if (dataSnapshot!!.exists()) {
                                                        selectedRideStatus = dataSnapshot?.getValue<RideStatus>(RideStatus::class.java)

                                                        if (selectedRideStatus != null) {
                                                            bindData()
                                                        }
                                                    }

                                                    // Runs on every status change, not only the first
                                                    // one.
                                                    hideProgressHUD()
                                                }

                                                override fun onCancelled(databaseError: DatabaseError?) {
                                                    bindData()
                                                    hideProgressHUD()
                                                }
                                            })
                                } else {
                                    selectedRideStatus = null
                                    bindData()
                                    hideProgressHUD()
                                }
                            } else {
                                bindData()
                                hideProgressHUD()
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError?) {
                            bindData()
                            hideProgressHUD()
                        }
                    })
        } else {
            // A ride held in memory follows the driver's cancel again, as onDestroyView stopped it.
            pickedQuery?.addValueEventListener(pickedListener)
        }

        // Each of these three per-user nodes raises a notification and an alert when it exists
        // while a ride is held. Firebase also delivers the current value on attach, so a node that
        // already exists alerts on entering the screen.
        arriveQuery = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_ARRIVED + "/" + FirebaseAuth.getInstance().currentUser?.uid)
        arriveQuery?.addValueEventListener(arriveListener)

        pickupQuery = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_PICKUP + "/" + FirebaseAuth.getInstance().currentUser?.uid)
        pickupQuery?.addValueEventListener(pickupListener)

        destQuery = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_DEST + "/" + FirebaseAuth.getInstance().currentUser?.uid)
        destQuery?.addValueEventListener(destListener)

        // GeoFire reads driver positions from the ride status node; searchRider queries it around
        // myLocation.
        val ref = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_RIDESTATUS)
        geoFire = GeoFire(ref)

        // Either asks for location permission or requests one location update from each provider.
        initLocation()

        return view!!
    }

    /**
     * Only the location request code is handled. On a grant, initLocation runs again to request
     * the updates; otherwise the user is pointed to the app's permission settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Utils.PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults != null && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation()
            } else {
                AlertFactory.showAlert(activity, "", "Check your permissions in Settings -> Apps -> \\n\" + \"Oops -> Permissions")
            }
        }
    }

    /**
     * Map lifecycle calls are forwarded before or after super as each callback needs.
     */
    override fun onStart() {
        mMapView?.onStart()
        super.onStart()
    }

    override fun onResume() {
        mMapView?.onResume()

        super.onResume()

        // Refreshes the panels from state that may have changed while another screen was on top,
        // such as payment details or a PAY_SERVICE result.
        bindData()
        bindStripeData()
    }

    /**
     * Chooses the panel by Ride.isEmpty. The form shows the ride's stored fields, with a fee or
     * tip of 0.0 shown blank and any other value formatted by Utils.format; otherwise the driver
     * panel is fed the driver id and selectedRideStatus. Both paths end by redrawing the delivery
     * marker.
     */
    fun bindData() {
        if (Ride.isEmpty(rideRequest)) {
            showRideRequest(true)
            // Detaches the driver panel's listeners while the form is shown.
            riderInformation?.removeData()
            tvPickupLocation?.text = rideRequest.pickup.name
            tvDeliveryLocation?.text = rideRequest.delivery.name
            if (rideRequest.fee == 0.0) editFee?.text = ""
            else editFee?.text = Utils.format(rideRequest.fee)
            if (rideRequest.tip == 0.0) editTip?.setText("")
            else editTip?.setText(Utils.format(rideRequest.tip))
            editInstruction?.setText(rideRequest.instructions)
        } else {
            showRideRequest(false)
            riderInformation?.setUserData(rideRequest.driverId ?: "", selectedRideStatus, 0.0, 0.0)
        }
        showDeliveryMarker()
    }

    /**
     * Shows the card brand and last four digits from the payment model held by FirebaseManager; an
     * empty brand is shown as "...".
     */
    fun bindStripeData() {
        if (tvPaymentBrand != null) {
            tvPaymentBrand?.text = FirebaseManager.instance?.stripeModel?.brand

            val stripeName = FirebaseManager.instance?.stripeModel?.brand
            if (TextUtils.isEmpty(stripeName)) tvPaymentBrand?.text = "..."

            if (tvPayment != null)
                tvPayment?.text = "..." + FirebaseManager.instance?.stripeModel?.last4
        }
    }

    override fun onPause() {
        super.onPause()
        isOpenProfile = false
        mMapView?.onPause()
        // Stops and releases any notification sound when the screen leaves the foreground.
        stopPlay()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * Detaches every listener attached in onCreateView or by RiderInformation. The search
     * listeners stay attached until onDestroy.
     */
    override fun onDestroyView() {
        arriveQuery?.removeEventListener(arriveListener)
        pickupQuery?.removeEventListener(pickupListener)
        destQuery?.removeEventListener(destListener)
        pickedQuery?.removeEventListener(pickedListener)
        driverStatusQuery?.removeEventListener(driverStatusListener)
        riderInformation?.removeData()
        hideProgressHUD()
        super.onDestroyView()
    }

    override fun onDestroy() {
        geoQuery?.removeAllListeners()
        riderQuery?.removeEventListener(riderGetListener)
        super.onDestroy()
        // The MapView is destroyed after super, and the subscription is disposed last.
        mMapView?.onDestroy()

        disposable?.dispose()
    }

    /**
     * Listeners and map settings can only be applied once the map exists, so initializeMap runs
     * from here.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        if (mGoogleMap != null) {
            initializeMap()
        }
    }

    /**
     * Reacts when a driver writes its id into this customer's request. The matching driver in
     * riderArrays becomes selectedRideStatus, the search stops and removeRequestFromDB turns the
     * request into a picked ride. If no driver in riderArrays matches, selectedRideStatus keeps
     * its earlier value.
     */
    val riderGetListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (dataSnapshot?.exists() ?: false) {
                val driverId = dataSnapshot?.getValue<String>(String::class.java) ?: ""

                if (!TextUtils.isEmpty(driverId)) {
                    if (riderArrays != null) {
                        for (rider in riderArrays)
                            if (TextUtils.equals(driverId, rider.driverId)) {
                                selectedRideStatus = RideStatus.copyData(rider)
                                break
                            }
                    }

                    // The sound plays only when a driver status was found.
                    if (RideStatus.isEmpty(selectedRideStatus)) stopPlay()
                    else startPlay()

                    isFindingDriver = false

                    geoQuery?.removeAllListeners()
                    WaitAlert.closeWait()
                    // Also detaches this listener and deletes the request node, so a later change
                    // to it does not run this again.
                    removeRequestFromDB()
                }
            } else {
                // The request node has no driver id, so any sound that is playing is stopped.
                stopPlay()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }

    }

    /**
     * Shows the completion alert once per attach. The listener removes itself, and the next
     * onCreateView attaches it again.
     */
    val arriveListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            val isDataExist = dataSnapshot?.exists() ?: false
            if (isDataExist && !Ride.isEmpty(rideRequest)) {
                mContext?.let { Utils.showNotification(it, "Oops", "YOUR DRIVER HAS COMPLETED THE JOB") }

                arriveQuery?.removeEventListener(this)
                AlertFactory.showAlert(activity, "", "YOUR DRIVER HAS COMPLETED THE JOB")
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    /**
     * Once the driver reaches pick-up, pickedListener is detached, so a later removal of the
     * picked record is no longer reported as a cancel.
     */
    val pickupListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            val isDataExist = dataSnapshot?.exists() ?: false
            if (isDataExist && !Ride.isEmpty(rideRequest)) {
                mContext?.let { Utils.showNotification(it, "Oops", "YOUR DRIVER HAS ARRIVED AT PICK-UP") }

                pickedQuery?.removeEventListener(pickedListener)
                AlertFactory.showAlert(activity, "", "YOUR DRIVER HAS ARRIVED AT PICK-UP")
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    /**
     * Same as pickupListener, but for arrival at the delivery place.
     */
    var destListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            val isDataExist = dataSnapshot?.exists() ?: false
            if (isDataExist && !Ride.isEmpty(rideRequest)) {
                mContext?.let { Utils.showNotification(it, "Oops", "YOUR DRIVER HAS ARRIVED AT DESTINATION") }

                pickedQuery?.removeEventListener(pickedListener)
                AlertFactory.showAlert(activity, "", "YOUR DRIVER HAS ARRIVED AT DESTINATION")
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    /**
     * When the picked driver id disappears while a ride is held, the driver has dropped the job. A
     * notification is shown only if a driver id was set. Only the driver id is cleared, so the
     * form reopens with the pickup, delivery and fee still filled.
     */
    val pickedListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (dataSnapshot == null || !dataSnapshot.exists()) {
                if (!Ride.isEmpty(rideRequest)) {
                    if (!TextUtils.isEmpty(rideRequest.driverId)) {
                        mContext?.let { Utils.showNotification(it, "Oops", "YOUR DRIVER HAS CANCELLED THE JOB") }
                    }
                    rideRequest.driverId = ("")
                    selectedRideStatus?.driverId = ("")
                    showRideRequest(true)
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    /**
     * Passing true shows the request form and false shows the driver panel.
     */
    fun showRideRequest(isShow: Boolean) {
        // Both markers are removed on every switch. showDeliveryMarker adds the delivery marker
        // back when needed, and the next driver position adds a new driver marker.
        mSelectedDriverMarker?.remove()
        mSelectedDriverMarker = null
        mDeliveryMarker?.remove()
        if (isShow) {
            rideRequestContainer?.visibility = View.VISIBLE
            riderContainer?.visibility = View.GONE
        } else {
            rideRequestContainer?.visibility = View.GONE
            riderContainer?.visibility = View.VISIBLE
        }
    }

    fun checkGpsService() {
        val lm = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        if (!gps_enabled && !network_enabled) {
            AlertFactory.showAlert(activity, "", "Check your Location service in Settings -> Location")
        }
    }

    /**
     * Reverse geocodes myLocation into the pickup place. It does nothing without an activity,
     * while a call is in flight or at 0,0. Coordinates are sent as "lat,lng", such as
     * "40.7,-74.0". The first address returned fills the pickup name, place id and both pickup and
     * ride coordinates; an empty answer changes nothing.
     */
    fun getCurrentLocation() {
        if (activity == null || isCalledPlaceDetectAPI)
            return

        if (myLocation == null) {
            AlertFactory.showAlert(activity, "", "Check your Location service in Settings -> Location")
            return;
        }
        if (myLocation!!.latitude == 0.0 && myLocation!!.longitude == 0.0) return

        val latlng = "" + myLocation!!.latitude + "," + myLocation!!.longitude

        // Without fine location permission nothing is requested, and the in-flight flag stays
        // false.
        if (ActivityCompat.checkSelfPermission(mContext ?: activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isCalledPlaceDetectAPI = true
            showProgressHUD("")
            val callResponse = googleApiService.getAddress(latlng, googleKey)
            callResponse.enqueue(object : Callback<GoogleApiService.PlaceAddressResponse> {
                override fun onResponse(call: Call<GoogleApiService.PlaceAddressResponse>?, response: Response<GoogleApiService.PlaceAddressResponse>?) {
                    Log.e(TAG, "response - " + response?.body())

                    val data = response?.body()
                    var size = data?.addresses?.size ?: 0

                    if (size > 0) {
                        rideRequest.pickup.latitude = myLocation?.latitude ?: 0.0
                        rideRequest.pickup.longitude = myLocation?.longitude ?: 0.0
                        rideRequest.pickup.name = data?.addresses?.get(0)?.formattedAddress ?: ""
                        rideRequest.pickup.placeId = data?.addresses?.get(0)?.placeId ?: ""

                        hideProgressHUD()
                        rideRequest.latitude = myLocation?.latitude ?: 0.0
                        rideRequest.longitude = myLocation?.longitude ?: 0.0
                        tvPickupLocation?.text = rideRequest.pickup.name
                    } else {
                        hideProgressHUD()
                    }

                    // Cleared on every response so the next location change may try again while
                    // the pickup is still empty.
                    isCalledPlaceDetectAPI = false
                }

                override fun onFailure(call: Call<GoogleApiService.PlaceAddressResponse>?, t: Throwable?) {
                    hideProgressHUD()
                    isCalledPlaceDetectAPI = false
                }
            })
        }
    }

    /**
     * Moves the camera to myLocation at zoom 16 over 500 ms. It needs permission, a map and a
     * location.
     */
    fun getLocationNearBy() {
        if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return
        if (myLocation != null && mGoogleMap != null) {
            val geoLocation = CameraUpdateFactory.newLatLngZoom(LatLng(myLocation!!.getLatitude(),
                    myLocation!!.getLongitude()), 16.0f)
            mGoogleMap?.animateCamera(geoLocation, 500, null)
        }
    }

    /**
     * Requests one update from the network provider and one from GPS, both delivered to
     * onLocationChanged, so it may run twice. Without permission it asks instead, and the answer
     * comes back through onRequestPermissionsResult.
     */
    fun initLocation() {
        val locationManager = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Utils.checkLocationPermission(activity)
        } else {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
        }
    }

    /**
     * The previous delivery marker is removed each time, and a new one is drawn at the delivery
     * coordinates once the map exists. It is called from bindData, initializeMap and the place
     * results, so the marker appears whether the map or the data comes last.
     */
    fun showDeliveryMarker() {
        if (GooglePlace.isEmpty(rideRequest.delivery)) {
            mDeliveryMarker?.remove()
        } else {
            mDeliveryMarker?.remove()

            val currentLatLng = LatLng(rideRequest.delivery.latitude, rideRequest.delivery.longitude)
            val markerOptions = MarkerOptions().position(currentLatLng)
            markerOptions.icon(icDelivery)

            if (mGoogleMap != null)
                mDeliveryMarker = mGoogleMap!!.addMarker(markerOptions)
        }
    }

    /**
     * Turns on indoor, building and traffic layers and turns off the toolbar and compass. The
     * my-location layer, which drives onMyLocationChange, is enabled only with permission.
     */
    fun initializeMap() {
        mGoogleMap?.setOnInfoWindowClickListener(this)
        mGoogleMap?.setOnMarkerClickListener(this)
        mGoogleMap?.setOnMapClickListener(this)

        mGoogleMap?.isIndoorEnabled = true
        mGoogleMap?.isBuildingsEnabled = true
        mGoogleMap?.isTrafficEnabled = true
        mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
        mGoogleMap?.uiSettings?.isMyLocationButtonEnabled = true
        mGoogleMap?.uiSettings?.isCompassEnabled = false

        mGoogleMap?.setOnMyLocationChangeListener(this)

        showDeliveryMarker()

        try {
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                getLocationNearBy()
                mGoogleMap?.isMyLocationEnabled = true
            }
        } catch (se: SecurityException) {
        }
    }

    /**
     * Returning false keeps the map's default marker tap behaviour.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    override fun onInfoWindowClick(marker: Marker) {

    }

    /**
     * Each driver key entering the radius while a search runs is recorded with its position in
     * riderArrays, and "request" is written under accept/<driver>/<customer> to offer the job.
     * onGeoQueryReady ends the finding phase once the first keys are loaded, so drivers who enter
     * later are not offered the job.
     */
    var geoQueryListener: GeoQueryEventListener = object : GeoQueryEventListener {
        override fun onKeyEntered(key: String?, location: GeoLocation?) {
            if (!TextUtils.isEmpty(key) && isFindingDriver) {
                val driverstatus = RideStatus()
                driverstatus.driverId = key!!
                driverstatus.latitude = location?.latitude ?: 0.0
                driverstatus.longitude = location?.longitude ?: 0.0

                riderArrays.add(driverstatus)

                var mDatabase = FirebaseDatabase.getInstance().reference
                mDatabase.child(DBInfo.TBL_ACCEPT + "/" + key + "/" + FirebaseManager.instance?.getMyUserId())
                        .setValue("request")
            }
        }

        override fun onKeyExited(key: String?) {

        }

        override fun onKeyMoved(key: String?, location: GeoLocation?) {
            Log.e(TAG, String.format("Key %s moved within the search area to [%f,%f]", key, location?.latitude, location?.longitude));
        }

        override fun onGeoQueryReady() {
            isFindingDriver = false
        }

        // A query error ends the search and closes the wait dialog, but the request node written
        // by searchRider stays.
        override fun onGeoQueryError(error: DatabaseError?) {
            isFindingDriver = false
            geoQuery?.removeAllListeners()
            var dialog = WaitAlert.waitDialog
            dialog?.closeWait()
        }
    }

    /**
     * Handles the pickup picker, the delivery picker and the payment screen. Both picker results
     * redraw the marker and try to price the route.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PLACE_PICKER_REQUEST_PICKUP) {
            isOpenAutoPlace = false
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(data, activity)
                rideRequest.pickup.latitude = place.latLng.latitude
                rideRequest.pickup.longitude = place.latLng.longitude
                rideRequest.pickup.name = place.address.toString()
                rideRequest.pickup.placeId = place.id

                tvPickupLocation?.setText(place.address.toString())

                // The ride coordinates are set from the pickup only while they are still 0,0, so a
                // position already taken from the device is kept.
                if (rideRequest.latitude == 0.0 && rideRequest.longitude == 0.0) {
                    rideRequest.latitude = place.latLng.latitude
                    rideRequest.longitude = place.latLng.longitude
                }

                showDeliveryMarker()
                searchRoute()
            }
        } else if (requestCode == PLACE_PICKER_REQUEST_DELIVERY) {
            isOpenAutoPlace = false
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(data, activity)
                rideRequest.delivery.latitude = place.latLng.latitude
                rideRequest.delivery.longitude = place.latLng.longitude
                rideRequest.delivery.name = place.address.toString()
                rideRequest.delivery.placeId = place.id
                // City and postal code come from the platform Geocoder; each falls back to "" when
                // the lookup throws.
                var cityNow = ""
                var postalCode = ""
                try {
                    cityNow = getCityNameByCoordinates(place.latLng.latitude, place.latLng.longitude)
                } catch (e: Exception) {
                    cityNow = ""
                    e.printStackTrace()
                }
                try {
                    postalCode = getPostCodeByCoordinates(place.latLng.latitude, place.latLng.longitude)
                } catch (e: Exception) {
                    postalCode = ""
                    e.printStackTrace()
                }
                rideRequest.delivery.cityNow = cityNow
                rideRequest.delivery.postalCode = postalCode

                tvDeliveryLocation?.setText(place.address.toString())
                showDeliveryMarker()
                searchRoute()
            }
        } else if (requestCode == PAY_SERVICE_REQUEST) {
            // A paid ride is finished: the ride is reset, the arrived, pickup and destination
            // nodes are deleted and the form returns. Any other result keeps the driver panel.
            if (resultCode == Activity.RESULT_OK) {
                val databaseReference = FirebaseDatabase.getInstance().reference
                selectedRideStatus = null
                rideRequest = Ride()
                databaseReference.child(DBInfo.TBL_ARRIVED + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                databaseReference.child(DBInfo.TBL_PICKUP + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                databaseReference.child(DBInfo.TBL_DEST + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                showRideRequest(true)
            } else {
                showRideRequest(false)
            }
        }
    }

    /**
     * Any tap stops the sound first. When checkBanned returns true, the tap does nothing else.
     */
    override fun onClick(view: View) {
        stopPlay()
        if (checkBanned()) return;

        when (view.id) {
            R.id.customer_navigation -> getLocationNearBy()

            R.id.customer_pick_text -> {
                // isOpenAutoPlace is set only after the picker starts, so a Play services error
                // leaves the picker free to open on the next tap.
                if (isOpenAutoPlace) return
                try {
                    val builder = PlacePicker.IntentBuilder()
                    startActivityForResult(builder.build(activity), PLACE_PICKER_REQUEST_PICKUP)
                    isOpenAutoPlace = true
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }
            }

            R.id.customer_delivery_text -> {
                if (isOpenAutoPlace) return
                try {
                    val builder = PlacePicker.IntentBuilder()
                    startActivityForResult(builder.build(activity), PLACE_PICKER_REQUEST_DELIVERY)
                    isOpenAutoPlace = true
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }
            }

            R.id.customer_payment_text -> {
                // Until the payment data has loaded, only a toast is shown.
                if (!FirebaseManager.instance?.isLoadedStripe!!) {
                    Toast.makeText(activity, "Loading your payment account information...", Toast.LENGTH_SHORT).show()
                    return
                }
                val paymentIntent = Intent(activity, PaymentInformationActivity::class.java);
                startActivity(paymentIntent);
            }

            R.id.customer_search_rider -> {
                // The count decides the message: 1 gives the singular text and 2 or more the
                // plural one.
                val error = isValidInformation()
                if (error > 0) {
                    hideKeyboard();
                    AlertFactory.showAlert(activity, "Warning", if (error == 1) "We detected an error. Help me review your answer and try again." else
                        "We detected a few errors. Help me review your answers and try again.", "Ok", "", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    });
                } else {
                    searchRider()
                }
            }

            R.id.customer_rider_cancel -> {
                // With no ride held there is nothing to cancel, so only the warning is shown.
                if (Ride.isEmpty(rideRequest)) {
                    AlertFactory.showAlert(activity, "Warning", "We detected an error. Help me review your answer and try again.")
                } else {
                    AlertFactory.showAlert(activity, "Job Cancel", "Are you sure you want to cancel job?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                            // keep the driver id for the cleanup below before clearing it
                            val driverId = rideRequest.driverId
                            rideRequest.driverId = ""
                            selectedRideStatus?.driverId = ""

                            val mDatabase = FirebaseDatabase.getInstance().reference
                            // Cancelling clears the request, both picked entries and the driver's
                            // accept entry. The form is then shown again through bindData.
                            mDatabase.child(DBInfo.TBL_REQUEST + "/" + rideRequest.customerId).removeValue();
                            mDatabase.child(DBInfo.TBL_PICKED + "/" + rideRequest.customerId).removeValue();
                            mDatabase.child(DBInfo.TBL_PICKED + "/" + driverId).removeValue();
                            mDatabase.child(DBInfo.TBL_ACCEPT + "/" + driverId + "/" + rideRequest.customerId).removeValue()
                            bindData()
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    })
                }
            }
        }
    }

    /**
     * Falls back to the profile's saved place when there is no device location. It then stores the
     * tip and trimmed instructions, writes the request under request/<customer>, shows the wait
     * dialog, starts the GeoFire query with Constant.DISTANCE and watches the request's driver id.
     * The dialog closes through riderGetListener, a query error or onWaitCancel.
     */
    fun searchRider() {
        hideKeyboard();

        isFindingDriver = true
        // Check Location Enabled
        if (myLocation == null ||
                (myLocation?.latitude == 0.0 && myLocation?.longitude == 0.0)) {
            myLocation = Location("gps")
            myLocation?.latitude = FirebaseManager.instance?.ME?.googlePlace?.latitude!!
            myLocation?.longitude = FirebaseManager.instance?.ME?.googlePlace?.longitude!!
        }

        rideRequest.customerId = FirebaseManager.instance?.getMyUserId()!!
        val tip = editTip?.text?.toString() as String
        if (!TextUtils.isEmpty(tip)) rideRequest.tip = tip.toDoubleOrNull() ?: 0.0
        // Trims only the leading and trailing whitespace, so "  ring bell  " becomes "ring bell".
        // This replaces the whitespace-free text that isValidInformation stored just before.
        val instruction = editInstruction?.text.toString().replaceFirst("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
        rideRequest.instructions = instruction

        val postValues = HashMap<String, Any>()
        postValues["/" + DBInfo.TBL_REQUEST + "/" + FirebaseManager.instance?.getMyUserId()] = rideRequest.toRequestMap()
        FirebaseDatabase.getInstance().reference.updateChildren(postValues);

        WaitAlert.showAlert(activity, "Searching driver...", this)

        // Cleared before the query starts, so cleanup only touches drivers offered in this search.
        riderArrays.clear()
        geoQuery = geoFire?.queryAtLocation(GeoLocation(myLocation!!.latitude, myLocation!!.longitude), Constant.DISTANCE);
        geoQuery?.addGeoQueryEventListener(geoQueryListener)

        riderQuery = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_REQUEST + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.REQUEST_DRIVERID)
        riderQuery?.addValueEventListener(riderGetListener)
    }

    /**
     * Ends a search by detaching riderGetListener, deleting the request and deleting every offered
     * driver's accept entry. If drivers were offered and one was chosen, the ride takes that
     * driver's id and is written under picked for both sides, and the driver panel starts
     * following it. If drivers were offered but none was chosen, the form returns; with no driver
     * offered, the warning below is shown, even after a user cancel.
     */
    fun removeRequestFromDB() {
        riderQuery?.removeEventListener(riderGetListener)
        val databaseReference = FirebaseDatabase.getInstance().reference
        databaseReference.child(DBInfo.TBL_REQUEST + "/" + FirebaseManager.instance?.getMyUserId()).removeValue()

        if (riderArrays.size > 0) {
            for (rideStatus in riderArrays) {
                databaseReference.child(DBInfo.TBL_ACCEPT + "/" + rideStatus.driverId + "/" + FirebaseManager.instance?.getMyUserId()).removeValue()
            }
            // The chosen driver's whole accept node is deleted, not only this customer's entry.
            if (selectedRideStatus != null && !TextUtils.isEmpty(selectedRideStatus?.driverId) && !Ride.isEmpty(rideRequest)) {
                databaseReference.child(DBInfo.TBL_ACCEPT + "/" + selectedRideStatus?.driverId).removeValue()

                rideRequest.driverId = selectedRideStatus?.driverId

                val postValues = HashMap<String, Any>()
                postValues["/" + DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId()] = rideRequest.toRequestMap()
                postValues["/" + DBInfo.TBL_PICKED + "/" + rideRequest.driverId] = rideRequest.toRequestMap()
                FirebaseDatabase.getInstance().reference.updateChildren(postValues);

                riderInformation?.setUserData(rideRequest.driverId ?: "", selectedRideStatus!!, 0.0, 0.0)

                showRideRequest(false)

                // From here a removal of the picked driver id reaches pickedListener as a cancel.
                pickedQuery = databaseReference.child(DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId() +
                        "/" + DBInfo.REQUEST_DRIVERID)
                pickedQuery?.addValueEventListener(pickedListener)
            } else {
                showRideRequest(true)
                riderInformation?.removeData()
            }
        } else {
            AlertFactory.showAlert(activity, "Warning", "No drivers near your current location")
        }
    }

    /**
     * A user cancel of the wait dialog stops the query and runs the same cleanup as an accepted
     * search.
     */
    override fun onWaitCancel(dialog: Dialog) {
        dialog?.dismiss()
        isFindingDriver = false
        geoQuery?.removeAllListeners()
        removeRequestFromDB()
    }

    override fun onMapClick(latLng: LatLng) {
        stopPlay()
    }

    /**
     * Receives the single updates requested by initLocation. Unless the user is banned, latitude
     * and longitude are written to customerstatus/<uid> as two separate writes. The camera is then
     * moved, and the pickup is geocoded while it is still empty.
     */
    override fun onLocationChanged(location: Location?) {
        if (!(FirebaseManager.instance?.ME?.banned ?: false) && location != null) {
            FirebaseDatabase.getInstance().reference
                    .child("/" + DBInfo.TBL_CUSTOMERSTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.CUSTOMERSTATUS_LATITUDE).setValue(location.latitude);
            FirebaseDatabase.getInstance().reference
                    .child("/" + DBInfo.TBL_CUSTOMERSTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.CUSTOMERSTATUS_LONGITUDE).setValue(location.longitude);
            myLocation = location

            getLocationNearBy()

            if (GooglePlace.isEmpty(rideRequest.pickup)) getCurrentLocation()
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    /**
     * When a provider is turned on, fresh updates are requested, and meanwhile that provider's
     * last known location is used to move the camera.
     */
    override fun onProviderEnabled(provider: String) {
        initLocation()
        val locationManager = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return
        else {
            // getLastKnownLocation may return null. getLocationNearBy skips null, and
            // getCurrentLocation shows the location alert.
            if (provider.equals(LocationManager.NETWORK_PROVIDER, true)) myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            else if (provider.equals(LocationManager.GPS_PROVIDER, true)) myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        getLocationNearBy()
    }

    override fun onProviderDisabled(provider: String) {

    }

    fun initRideRequest() {
        if (rideRequest == null) rideRequest = Ride()
    }

    /**
     * Asks the platform Geocoder for one address and returns its locality, or "" when none is
     * found. IOException is passed to the caller, which catches it.
     */
    @Throws(IOException::class)
    fun getCityNameByCoordinates(lat: Double, lon: Double): String {
        val gcd = Geocoder(activity, Locale.getDefault())
        val addresses = gcd.getFromLocation(lat, lon, 1)
        return if (addresses != null && addresses.size > 0)
            addresses[0].locality
        else
            ""
    }

    @Throws(IOException::class)
    fun getPostCodeByCoordinates(lat: Double, lon: Double): String {
        val gcd = Geocoder(activity, Locale.getDefault())
        val addresses = gcd.getFromLocation(lat, lon, 1)
        return if (addresses != null && addresses.size > 0)
            addresses[0].postalCode
        else
            ""
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view nothing happens.
     */
    fun hideKeyboard() {
        val view = activity?.currentFocus
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Drives the driver panel with three Firebase listeners: a one-time read of the profile, a
     * live ride status and the chat read flag. setUserData attaches them and removeData detaches
     * them. Its clicks open the profile, open the chat or start payment.
     */
    inner class RiderInformation(var context: Context, view: View) : View.OnClickListener {
        val fragment = this@CustomerFragment
        var rider: User? = null; // current driver
        /**
         * The status handed to setUserData. rideStatusListener moves the marker only while this
         * has a non-zero position.
         */
        var rideStatus: RideStatus? = null
        var riderInfoQuery: Query? = null
        var messageQuery: Query? = null
        var rideStatusQuery: Query? = null

        // UI
        var tvRiderInfo: View? = null

        var ivAvatar: ImageView? = null
        var ratingBar: MaterialRatingBar? = null
        var tvName: TextView? = null
        var tvRate: TextView? = null
        var tvMessage: TextView? = null
        var tvArrived: TextView? = null

        var tvCarModel: TextView? = null
        var tvCarNumber: TextView? = null

        var ivMsgNotify: ImageView? = null

        /**
         * Reads the channel's read flag: true hides the new-message dot, and false or a
         * non-boolean value shows it. A missing value leaves the dot as it is.
         */
        var messageListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                if (dataSnapshot == null) return
                if (dataSnapshot.value == null) return
                var isReadAll = dataSnapshot.getValue<Boolean>(Boolean::class.java)
                ivMsgNotify?.visibility = if (isReadAll == true) View.GONE else View.VISIBLE
            }

            override fun onCancelled(databaseError: DatabaseError?) {

            }

        }

        /**
         * Fills the panel from the driver's user record. The chat and arrived buttons are enabled
         * once a record loads, and the avatar load keeps the HUD up until it succeeds or fails.
         */
        val riderInfoListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                rider = dataSnapshot!!.getValue<User>(User::class.java)
                tvMessage?.isEnabled = (rider != null)
                tvArrived?.isEnabled = (rider != null)

                showProgressHUD("");
                Glide.with(context)
                        .load(rider!!.photoUrl)
                        .asBitmap()
                        .fitCenter()
                        .placeholder(R.drawable.ic_avatar)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(bitmap: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                ivAvatar?.setImageBitmap(bitmap)
                                hideProgressHUD()
                            }

                            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                                ivAvatar?.setImageDrawable(resources.getDrawable(R.drawable.ic_avatar))
                                hideProgressHUD()
                            }
                        });

                ratingBar?.isEnabled = false
                // rate holds the sum of the stars given, so the rating is its mean over rateCount.
                val rate = if (rider!!.rateCount == 0) 0f else rider!!.rate / rider!!.rateCount
                ratingBar?.rating = rate
                tvName?.text = rider!!.name

                // A rating of 3 or less that is not 0 gets the warning suffix, and the bar
                // reference is dropped, so later loads no longer set that bar. 9 stars over 3
                // ratings gives 3.0 and triggers it.
                if (rate <= 3 && rate != 0f) {
                    ratingBar = null
                    tvName?.text = rider!!.name + "(Warnings)"
                }

                // No record holds the driver's time away, so dis stays 0.0 and shows "...".
                val dis = 0.0
                if (dis == 0.0) {
                    tvRate?.text = "..."
                } else {
                    val data = HoursConverter.convertMinute(dis.toLong())
                    tvRate?.text = "" + data + " away"
                }
                tvCarModel?.text = rider!!.carModel
                tvCarNumber?.text = rider!!.carNumber
            }

            override fun onCancelled(databaseError: DatabaseError?) {

            }
        }

        /**
         * Follows the driver's live position. Once the stored rideStatus has a position, the
         * driver marker is placed or moved and the camera fits the driver and the pickup.
         */
        val rideStatusListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                var newRideStatus = dataSnapshot!!.getValue(RideStatus::class.java)
                if (rideStatus != null) {
                    if (rideStatus!!.latitude != 0.0 || rideStatus!!.longitude != 0.0) {
                        var currentLatLng = LatLng(newRideStatus!!.latitude, newRideStatus!!.longitude)
                        if (mSelectedDriverMarker == null) {
                            var markerOptions = MarkerOptions().position(currentLatLng)
                            markerOptions.icon(icDriver)
                            mSelectedDriverMarker = mGoogleMap!!.addMarker(markerOptions)
                        } else mSelectedDriverMarker?.position = currentLatLng

                        var builder = LatLngBounds.Builder();
                        builder.include(currentLatLng);
                        builder.include(LatLng(rideRequest.pickup.latitude, rideRequest.pickup.longitude));

                        // The padding grows with zoom in whole steps: zoom 16 gives 2 × 80 = 160
                        // px, zoom 12 gives 1.5, cut to 1, so 80 px, and below zoom 8 the padding
                        // is 0.
                        val movement = CameraUpdateFactory.newLatLngBounds(builder.build(), ((((mGoogleMap!!.cameraPosition.zoom / 16) * 2).toInt()) * 80));
                        mGoogleMap?.animateCamera(movement, 500, null);
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
            }
        }

        init {
            tvRiderInfo = view.findViewById(R.id.customer_rider_info)
            tvRiderInfo?.setOnClickListener(this)
            ivAvatar = view.findViewById<ImageView>(R.id.customer_rider_avatar)
            ratingBar = view.findViewById<MaterialRatingBar>(R.id.customer_rider_ratingbar)
            tvName = view.findViewById<TextView>(R.id.customer_rider_name)
            tvRate = view.findViewById<TextView>(R.id.customer_rider_rate)
            tvMessage = view.findViewById<TextView>(R.id.customer_rider_message)
            tvMessage?.setOnClickListener(this)
            // rider is still null here, so chat and arrived stay disabled until riderInfoListener
            // loads a driver.
            tvMessage?.isEnabled = (rider != null)
            tvArrived = view.findViewById<TextView>(R.id.customer_rider_arrived)
            tvArrived?.setOnClickListener(this)
            tvArrived?.isEnabled = (rider != null)
            tvCarModel = view.findViewById<TextView>(R.id.customer_rider_carmodel)
            tvCarNumber = view.findViewById<TextView>(R.id.customer_rider_carnumber)
            ivMsgNotify = view.findViewById<ImageView>(R.id.customer_message_new)
            ivMsgNotify?.visibility = View.GONE
        }

        /**
         * Before any setUserData the queries are null and nothing is detached.
         */
        fun removeData() {
            riderInfoQuery?.removeEventListener(riderInfoListener)
            rideStatusQuery?.removeEventListener(rideStatusListener)
            messageQuery?.removeEventListener(messageListener)
        }

        /**
         * The listeners of an earlier call are detached first. The status is stored even when
         * driverId is empty. The listeners are only attached for a non-empty id.
         */
        fun setUserData(driverId: String, ride: RideStatus?, latitude: Double, longitude: Double) {
            this.rideStatus = ride
            removeData()

            if (!TextUtils.isEmpty(driverId)) {
                // Show Contact Information
                var databaseReference = FirebaseDatabase.getInstance().reference

                // The profile is read once, while the driver status and chat flag stay live.
                riderInfoQuery = databaseReference.child(DBInfo.TBL_USER + "/" + driverId)
                riderInfoQuery?.addListenerForSingleValueEvent(riderInfoListener)

                rideStatusQuery = databaseReference.child(DBInfo.TBL_RIDESTATUS + "/" + driverId)
                rideStatusQuery?.addValueEventListener(rideStatusListener)

                // Reads the isread flag of the channel stored under this customer's uid for the
                // customer and driver pair.
                messageQuery = databaseReference.child(DBInfo.TBL_CHANNEL + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" +
                            Utils.combineForChatChannel(FirebaseAuth.getInstance()?.currentUser?.uid ?: "", driverId) + "/" + DBInfo.CHANNEL_ISREAD)
                messageQuery?.addValueEventListener(messageListener)
            }
        }

        /**
         * Every tap on the panel stops the sound first.
         */
        override fun onClick(view: View) {
            stopPlay()
            when (view.id) {
                R.id.customer_rider_info -> {
                    // If the driver record does not exist, the flag stays set until onPause resets
                    // it.
                    if (isOpenProfile) return
                    isOpenProfile = true
                    showProgressHUD("")
                    var databaseReference = FirebaseDatabase.getInstance().reference
                    databaseReference.child(DBInfo.TBL_USER + "/" + rideRequest.driverId)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                                    if (dataSnapshot!!.exists()) {
                                        var driver = dataSnapshot?.getValue<User>(User::class.java)

                                        isOpenProfile = false
                                        if (!TextUtils.isEmpty(driver!!.userId)) {
                                            val intent = Intent(activity, RDetailProfileActivity::class.java)
                                            val bundle = Bundle()
                                            bundle.putParcelable(IntentExtra.USER_PROFILE, driver)
                                            intent.putExtras(bundle)
                                            startActivity(intent)
                                        }
                                    }
                                    hideProgressHUD()
                                }

                                override fun onCancelled(databaseError: DatabaseError?) {
                                    hideProgressHUD()
                                }
                            })
                }

                // Passes the loaded rider; the button stays disabled until one has loaded.
                R.id.customer_rider_message -> {
                    var intent = Intent(activity, ChatViewActivity::class.java)
                    var bundle = Bundle()
                    bundle.putParcelable(IntentExtra.CHATVIEW_USER, rider)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }

                // Reloads the driver record before payment. A banned driver stops here; otherwise
                // PayServiceActivity gets the ride and driver, and its result comes back under
                // PAY_SERVICE_REQUEST.
                R.id.customer_rider_arrived -> {
                    showProgressHUD("")
                    var databaseReference = FirebaseDatabase.getInstance().reference
                    databaseReference.child(DBInfo.TBL_USER + "/" + rideRequest.driverId)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                                    if (dataSnapshot!!.exists()) {
                                        var driver = dataSnapshot?.getValue<User>(User::class.java)
                                        if (driver!!.banned) {
                                            hideProgressHUD()
                                            return
                                        }

                                        val intent = Intent(activity, PayServiceActivity::class.java)
                                        val bundle = Bundle()
                                        bundle.putParcelable(IntentExtra.RIDE_ITEM, rideRequest)
                                        bundle.putParcelable(IntentExtra.USER_PROFILE, driver)
                                        intent.putExtras(bundle)
                                        startActivityForResult(intent, PAY_SERVICE_REQUEST)
                                    }
                                    hideProgressHUD()
                                }

                                override fun onCancelled(databaseError: DatabaseError?) {
                                    hideProgressHUD()
                                }
                            })
                }
            }
        }
    }

    /**
     * The view inflated at construction is reused for every marker.
     */
    inner class MarkerInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        private val myContentsView: View

        init {
            myContentsView = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.custom_info_contents, null)
        }

        override fun getInfoWindow(marker: Marker?): View {
            return myContentsView
        }

        override fun getInfoContents(marker: Marker): View {
            val tvTitle = myContentsView.findViewById<TextView>(R.id.title)
            tvTitle.text = marker.snippet
            return myContentsView
        }
    }

    /**
     * A route is priced only when both places are set. Each place is sent as a "lat,lng" string.
     */
    fun searchRoute() {
        if (GooglePlace.isEmpty(rideRequest.pickup) ||
                GooglePlace.isEmpty(rideRequest.delivery)) return

        val mOrigin = "" + rideRequest.pickup.latitude + "," + rideRequest.pickup.longitude
        val mDestination = "" + rideRequest.delivery.latitude + "," + rideRequest.delivery.longitude

        beginSearch(mOrigin, mDestination)
    }

    /**
     * Any earlier HUD is dismissed first, and errors while showing the new one, such as a detached
     * activity, are ignored.
     */
    fun showProgressHUD(text: String) {
        mProgressDialog?.dismiss()
        try {
            mProgressDialog = ProgressHUD.show(activity, text, true)
            mProgressDialog?.show()
        } catch (ex: Exception) {
        }
    }

    fun hideProgressHUD() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    /**
     * With (5, 2) the pattern is up to four digits, an optional dot with up to one digit, or an
     * empty or lone dot. The text before the edit is tested, not the result, so input is blocked
     * only once the text already fails. "1234" still accepts a fifth digit but "12345" accepts
     * nothing more, and "1.5" accepts a second decimal but "1.55" does not. Returning "" in place
     * of a removed range still lets deletions through.
     */
    inner class DecimalDigitsInputFilter(digitsBeforeZero: Int, digitsAfterZero: Int) : InputFilter {
        var mPattern: Pattern? = null

        init {
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?")
        }

        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            val matcher = mPattern!!.matcher(dest)
            if (!matcher.matches())
                return ""
            return null
        }
    }

    fun setValidInformation(valueNow: Int) {
        isValidInformation = valueNow
    }

    /**
     * Stores the customer id, tip and instructions, with all whitespace removed from the
     * instructions. It then counts one error each for an empty pickup, an empty delivery, a fee of
     * 0 or less, ride coordinates of 0,0 and empty instructions. With both places chosen and
     * priced but no instructions, it returns 1.
     */
    fun isValidInformation(): Int {
        rideRequest.customerId = FirebaseManager.instance?.getMyUserId()!!
        val tip = editTip?.text.toString()
        // A tip that does not parse becomes 0.0, and an empty field keeps the previous tip.
        if (!TextUtils.isEmpty(tip) && tip.length > 0) rideRequest.tip = tip.toDoubleOrNull() ?: 0.0
        val instruction = editInstruction?.text.toString().replace("\\s+".toRegex(), "");
        rideRequest.instructions = instruction

        var countError = 0
        if (GooglePlace.isEmpty(rideRequest.pickup)) countError++
        if (GooglePlace.isEmpty(rideRequest.delivery)) countError++
        if (rideRequest.fee <= 0.0) countError++
        if (rideRequest.latitude == 0.0 && rideRequest.longitude == 0.0) countError++
        if (TextUtils.isEmpty(rideRequest.instructions) ||
                rideRequest.instructions.isEmpty() ||
                rideRequest.instructions.length < 1) countError++

        return countError
    }

    /**
     * Requests the distance in imperial units. The HUD is hidden in calculateFee on a response or
     * directly on failure.
     */
    fun beginSearch(pickup: String, delivery: String) {
        showProgressHUD("")
        Log.e(TAG, "" + pickup + ", " + delivery)
        var callResponse = googleApiService.distanceMatrix(pickup, delivery, "imperial", activity.resources.getString(R.string.google_api_key), false)
        callResponse.enqueue(object : Callback<GoogleApiService.PlaceDataResponse> {
            override fun onResponse(call: Call<GoogleApiService.PlaceDataResponse>?, response: Response<GoogleApiService.PlaceDataResponse>?) {
                Log.e(TAG, "response - " + response?.errorBody())
                calculateFee(response?.body())
            }

            override fun onFailure(call: Call<GoogleApiService.PlaceDataResponse>?, t: Throwable?) {
                hideProgressHUD()
                Log.e(TAG, "error - " + t?.message)
            }
        })
    }

    /**
     * Prices the first element of the first row. Trips up to 26400 feet cost a flat 15.0. Longer
     * trips cost 2 + 2 plus whole miles × 1.8 plus whole minutes × 0.6, and the result is
     * multiplied by Constant.TOTAL_RATIO. For 16093 m and 1500 s: 52797 ft gives 9 miles, or 16.2,
     * and 25 minutes gives 15.0, for 35.2 before the ratio.
     */
    fun calculateFee(data: GoogleApiService.PlaceDataResponse?) {
        hideProgressHUD()
        Log.e(TAG, "data - " + data?.origin_addresses + ", " + data?.destination_addresses)
        if ((data?.rows?.size ?: 0) > 0) {
            val row = data!!.rows!![0]
            if (row.elements?.size!! > 0) {
                val subData = row.elements!![0]

                val serviceFee = 2.0;
                val baseFee = 2.0;
                val perMile = 1.8;
                val perMinute = 0.6;

                // The distance comes in metres and is turned into whole feet. A missing distance
                // or duration counts as 0. With both at 0 the trip falls into the flat-price branch.
                val distanceFeet = ((subData.distance?.value ?: 0L) * 3.28084).toLong()
                // Both values are Long, so the divisions below drop the remainders.
                val durationSecond = subData.duration?.value ?: 0L

                var mePrice = 0.0
                if (distanceFeet <= 26400.0) {
                    mePrice = 15.0
                } else
                    mePrice = serviceFee + baseFee + ((distanceFeet / 5280) * perMile) + ((durationSecond / 60) * perMinute)

                // The fee is stored in the ride, which isValidInformation requires above 0, and is
                // shown formatted.
                rideRequest.fee = (mePrice) * Constant.TOTAL_RATIO
                Log.e(TAG, "fee - " + rideRequest.fee)
                editFee?.text = Utils.format(rideRequest.fee)
            }
        }
    }

    /**
     * Plays the notification sound on a new player; errors are printed and ignored.
     */
    fun startPlay() {
        try {
            mediaPlayer = MediaPlayer.create(mContext, R.raw.notification);
            mediaPlayer?.start();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the current player; any exception is printed and ignored.
     */
    fun stopPlay() {
        try {
            mediaPlayer?.stop();
            mediaPlayer?.release();
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the map's my-location layer. It writes the position like onLocationChanged, moves
     * the camera only on the first call after the view is created and geocodes the pickup while it
     * is still empty.
     */
    override fun onMyLocationChange(location: Location) {
        FirebaseDatabase.getInstance().reference
                .child("/" + DBInfo.TBL_CUSTOMERSTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.CUSTOMERSTATUS_LATITUDE).setValue(location.latitude);
        FirebaseDatabase.getInstance().reference
                .child("/" + DBInfo.TBL_CUSTOMERSTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.CUSTOMERSTATUS_LONGITUDE).setValue(location.longitude);
        myLocation = location

        if (!isMyLocationChanged) {
            getLocationNearBy()
            isMyLocationChanged = true
        }

        if(GooglePlace.isEmpty(rideRequest.pickup)) getCurrentLocation()
    }

    /**
     * Request codes are matched in onActivityResult.
     */
    companion object {

        val TAG = CustomerFragment::class.java.simpleName
        val PLACE_PICKER_REQUEST_PICKUP = 2011
        val PLACE_PICKER_REQUEST_DELIVERY = 2012
        val PAY_SERVICE_REQUEST = 2013

        val FRAGMENT_TAG = "com_mobile_customer_home_fragment_tag"

        /**
         * Shared by all instances, and both newInstance and onCreateView set it.
         */
        var mContext: Context? = null
        /**
         * Stays at 80 px unless newInstance sizes it to the screen.
         */
        var MARKER_SIZE = 80;

        /**
         * Must run before the fragment's view is built for the marker icons to use the
         * screen-based size.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context;
            MARKER_SIZE = Utils.getScreenWidth(context) / 15

            return CustomerFragment()
        }
    }
}
