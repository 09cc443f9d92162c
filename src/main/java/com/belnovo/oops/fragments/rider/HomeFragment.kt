/*
 * Runs a rider's home screen: a Google map with the rider's position, the current job's pickup and
 * delivery points and the customer's live location, plus a panel of job actions. When the view is
 * created it reads the rider's picked ride once from Firebase. bindData then fills the panel,
 * draws the markers and attaches live listeners for the customer's status and the chat read flag.
 * bindData runs again on every resume and after a cancel, so it detaches the old listeners first.
 * Location updates from LocationManager and from the map's my-location layer are written to the
 * rider's ride-status node. Job buttons confirm through dialogs before writing flags to the
 * database, and the MapView receives the fragment's lifecycle calls.
 */
package com.belnovo.oops.fragments.rider

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.TutorialActivity
import com.belnovo.oops.activities.customer.CDetailProfileActivity
import com.belnovo.oops.constants.Constant
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.models.CustomerStatus
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.firebase.geofire.GeoFire
import com.firebase.geofire.core.GeoHash
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD

/**
 * The fragment is its own listener for map, click and location callbacks, so the map, the buttons
 * and LocationManager all call back into this one instance.
 */
class HomeFragment : BaseFragment(), OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener,
        GoogleMap.OnMapClickListener,
        LocationListener,
        GoogleMap.OnMyLocationChangeListener {

    /**
     * Null until onMapReady; every map call is null-guarded because the ride data can arrive
     * before the map.
     */
    var mGoogleMap: GoogleMap? = null
    var mMapView: MapView? = null
    var barberArrays: ArrayList<User>? = null
    /**
     * Finds the User behind a marker for onInfoWindowClick; setMark only records into it while it
     * is non-null.
     */
    var mapData: MutableMap<Marker, User>? = null
    /**
     * The customer's live-position marker, replaced on each customer status change.
     */
    var mSelectedMarker: Marker? = null
    var icCustomer: BitmapDescriptor? = null
    var tvSearchPlace: TextView? = null
    /**
     * Set once the place search overlay has been launched; while it is true actionSearchPlace
     * returns at once.
     */
    var isOpenSearch = false
    var myLocation: Location? = null
    /**
     * False until the first my-location update has moved the camera; onCreateView presets it and
     * onMyLocationChange sets it.
     */
    var isMyLocationChanged: Boolean = false
    var isBroken: Boolean = false
    var isCompleted: Boolean = false
    var checkBroken: SwitchCompat? = null
    var ivAvatar: ImageView? = null
    var tvName: TextView? = null
    var tvPickup: TextView? = null
    var tvDelivery: TextView? = null
    var vMessage: View? = null
    var tvArrived: TextView? = null
    var tvCancel: TextView? = null
    var customerInfoContainer: View? = null
    var tvInstruction: TextView? = null
    var tvFee: TextView? = null
    /**
     * The rider's current job; a fresh Ride() means no job, which every button and bindData test
     * with Ride.isEmpty.
     */
    var selectedRide: Ride = Ride()
    /**
     * Kept so the customer status listener can be detached again in bindData and onDestroyView.
     */
    var customerStatusQuery: Query? = null
    var customerStatus: CustomerStatus? = null
    var mDeliveryMarker: Marker? = null
    var icDelivery: BitmapDescriptor? = null
    var mPickupMarker: Marker? = null
    var icPickup: BitmapDescriptor? = null
    /**
     * Blocks a second profile load while one is pending; cleared by both load callbacks and on
     * pause.
     */
    var isOpenProfile: Boolean = false
    var ivGoogleMap: ImageView? = null
    var ivGoogleMapPickup: ImageView? = null
    var ivMsgNotify: ImageView? = null
    /**
     * The chat read-flag node currently watched by messageListener, kept for detaching.
     */
    var messageQuery: Query? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * Builds the view, decodes the three marker icons, wires the buttons and the broken switch,
     * starts the map, reads the picked ride once and then asks for location. The view is returned
     * before the ride read finishes, so bindData also runs later from that callback.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Overwrites the shared companion context with the application context, which every later
        // mContext use in this class then sees.
        mContext = activity.getApplicationContext()
        val rootView = inflater?.inflate(R.layout.fragment_rider_home, container, false)


        // Each icon is looked up by drawable name and scaled to MARKER_SIZE, which newInstance
        // derives from the screen width.
        var drawable = resources.getIdentifier("ic_user", "drawable", mContext?.packageName)
        var markerBitmap = BitmapFactory.decodeResource(resources, drawable)
        icCustomer = BitmapDescriptorFactory.fromBitmap(Utils.scaleBitmap(markerBitmap, MARKER_SIZE))

        drawable = resources.getIdentifier("ic_pickup", "drawable", mContext?.packageName)
        markerBitmap = BitmapFactory.decodeResource(resources, drawable)
        icPickup = BitmapDescriptorFactory.fromBitmap(Utils.scaleBitmap(markerBitmap, MARKER_SIZE))

        drawable = resources.getIdentifier("ic_delivery", "drawable", mContext?.packageName)
        markerBitmap = BitmapFactory.decodeResource(resources, drawable)
        icDelivery = BitmapDescriptorFactory.fromBitmap(Utils.scaleBitmap(markerBitmap, MARKER_SIZE))

        val ivNavigation = rootView?.findViewById<View>(R.id.rider_navigation)
        ivNavigation?.setOnClickListener(this)

        // When a location is already known, the first my-location update does not jump the camera
        // again.
        isMyLocationChanged = myLocation != null

        // GeoFire is rooted at the ride-status table, so onLocationChanged writes the rider's
        // geohash under the rider's uid there.
        geoFire = GeoFire(FirebaseDatabase.getInstance().getReference(DBInfo.TBL_RIDESTATUS))

        ivGoogleMap = rootView?.findViewById<ImageView>(R.id.rider_googlemap)
        ivGoogleMap?.setOnClickListener(this)

        ivGoogleMapPickup = rootView?.findViewById<ImageView>(R.id.rider_googlemap_pickup)
        ivGoogleMapPickup?.setOnClickListener(this)

        customerInfoContainer = rootView?.findViewById<View>(R.id.rider_customer_container)
        ivAvatar = rootView?.findViewById<ImageView>(R.id.rider_customer_avatar)
        tvName = rootView?.findViewById<TextView>(R.id.rider_customer_name)
        tvPickup = rootView?.findViewById<TextView>(R.id.rider_customer_pickup)
        tvDelivery = rootView?.findViewById<TextView>(R.id.rider_customer_delivery)
        tvInstruction = rootView?.findViewById<TextView>(R.id.rider_customer_instructions)
        tvFee = rootView?.findViewById<TextView>(R.id.rider_customer_fee)

        vMessage = rootView?.findViewById<View>(R.id.rider_customer_message)
        vMessage?.setOnClickListener(this)

        tvArrived = rootView?.findViewById<TextView>(R.id.rider_customer_complete)
        tvArrived?.setOnClickListener(this)

        tvCancel = rootView?.findViewById<TextView>(R.id.rider_customer_cancel)
        tvCancel?.setOnClickListener(this)

        val tvArrivePickup = rootView?.findViewById<TextView>(R.id.rider_customer_arrived_pickup)
        tvArrivePickup?.setOnClickListener(this)

        val tvArriveDest = rootView?.findViewById<TextView>(R.id.rider_customer_arrived_dest)
        tvArriveDest?.setOnClickListener(this)

        ivMsgNotify = rootView?.findViewById<ImageView>(R.id.rider_customer_message_new)
        ivMsgNotify?.visibility = View.GONE

        checkBroken = rootView?.findViewById<SwitchCompat>(R.id.rider_broken_switch)
        // Each toggle writes the broken flag to the cached ME user and to the user's database
        // node.
        checkBroken?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                FirebaseManager.instance?.ME?.broken = isChecked

                FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_USER + "/" + FirebaseAuth.getInstance().currentUser?.uid
                        + "/" + DBInfo.USER_BROKEN).setValue(isChecked)

            }

        })

        val mDatabase = FirebaseDatabase.getInstance().reference

        // The listener is attached before this assignment. If the stored flag is true, the
        // assignment changes the state, fires onCheckedChanged and writes true back, because
        // CompoundButton only notifies on an actual change.
        checkBroken?.apply {
            isChecked = FirebaseManager.instance?.ME?.broken ?: false
        }

        val vCustomer = rootView?.findViewById<View>(R.id.rider_customer_information)
        vCustomer?.setOnClickListener(this)

        mMapView = rootView?.findViewById<MapView>(R.id.rider_mapview)
        // MapView needs the fragment's lifecycle forwarded, starting with onCreate and the saved
        // state; onMapReady then arrives asynchronously.
        mMapView?.onCreate(savedInstanceState)
        mMapView?.getMapAsync(this)

        if (barberArrays == null) {
            barberArrays = ArrayList<User>()
        }

        // Reads the rider's picked ride once. If it exists, it becomes selectedRide and the
        // rider's accept entry for that customer is deleted. bindData runs either way, so with no
        // ride the panel is hidden.
        mDatabase.child(DBInfo.TBL_PICKED + "/" + FirebaseAuth.getInstance().currentUser?.uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError?) {
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        if (dataSnapshot!!.exists()) {
                            selectedRide = dataSnapshot!!.getValue(Ride::class.java)!!
                            mDatabase.child(DBInfo.TBL_ACCEPT + "/" + FirebaseManager.instance?.getMyUserId()
                                    + "/" + selectedRide.customerId).removeValue()
                        }
                        bindData()
                    }

                })

        // Requests location once the views are wired; without permission this only asks for it,
        // and onRequestPermissionsResult calls it again.
        initLocation()


        return rootView!!
    }

    /**
     * Forwards start to the MapView before the fragment's own start.
     */
    override fun onStart() {
        mMapView?.onStart()
        super.onStart()
    }

    /**
     * Syncs the broken switch to the cached user and rebinds the ride each time the screen
     * returns. FirebaseManager.instance and its ME user must be set here, because the !! operators
     * throw otherwise.
     */
    override fun onResume() {
        mMapView?.onResume()
        super.onResume()

        checkBroken?.apply {
            isChecked = FirebaseManager.instance!!.ME!!.broken
        }


        bindData()
    }

    override fun onPause() {
        super.onPause()

        // Clears the profile guard, so the customer button works again after returning even if a
        // profile load was still pending.
        isOpenProfile = false
        mMapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
    }


    /**
     * Passes the low-memory signal on to the MapView.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * Detaches both live listeners before the views go away, so no database callback updates
     * destroyed views, and nulls the queries.
     */
    override fun onDestroyView() {
        customerStatusQuery?.removeEventListener(customerStatusListener)
        customerStatusQuery = null

        messageQuery?.removeEventListener(messageListener)
        messageQuery = null

        hideProgressHUD()
        super.onDestroyView()
    }

    /**
     * Destroys the MapView after the fragment's own onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()
    }

    /**
     * Keeps the map and configures it; markers for a ride that loaded earlier are drawn in
     * initializeMap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        if (mGoogleMap != null) {
            initializeMap()
        }
    }

    /**
     * Treats a provider whose check throws as disabled, and warns only when both GPS and network
     * location are off.
     */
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
            // notify user
            AlertFactory.showAlert(activity, "", "Check your Location service in Settings -> Location")
        }
    }

    /**
     * Centres the camera on myLocation at zoom 16 over 500 ms; does nothing without fine-location
     * permission, a known location or a map.
     */
    fun getLocationNearBy() {

        if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (myLocation != null && mGoogleMap != null) {
                val currentPos = com.google.android.gms.maps.model.LatLng(myLocation!!.latitude, myLocation!!.longitude)
                mGoogleMap?.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(currentPos, 16f), 500, null)
            }
        }
    }

    /**
     * Asks the network and GPS providers for one update each, so onLocationChanged can run twice;
     * the null looper delivers the callbacks on the calling thread's looper.
     */
    fun initLocation() {
        val locationManager = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Utils.checkLocationPermission(activity)
            return
        }
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null)
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
    }

    /**
     * Sets map layers, UI and listeners, draws the pickup and delivery markers for a ride loaded
     * before the map was ready, and enables the my-location layer, which drives
     * onMyLocationChange.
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

        try {
            // Old markers are removed first so a repeated call leaves no duplicates; any failure
            // while drawing is swallowed, and nothing is drawn while the ride is empty.
            mPickupMarker?.remove()
            mDeliveryMarker?.remove()

            if (!Ride.isEmpty(selectedRide)) {
                val currentPickupPos = com.google.android.gms.maps.model.LatLng(selectedRide.pickup.latitude, selectedRide.pickup.longitude)
                val markerPickupOptions = MarkerOptions().position(currentPickupPos)
                markerPickupOptions.icon(icPickup)

                val currentPos = com.google.android.gms.maps.model.LatLng(selectedRide.delivery.latitude, selectedRide.delivery.longitude)
                val markerOptions = MarkerOptions().position(currentPos)
                markerOptions.icon(icDelivery)

                if (mGoogleMap != null) {
                    mPickupMarker = mGoogleMap?.addMarker(markerPickupOptions)
                    mDeliveryMarker = mGoogleMap?.addMarker(markerOptions)
                }
            }
        } catch (e: Exception) {
        }

        try {
            // setMyLocationEnabled throws SecurityException without location permission, hence
            // both the check and the catch.
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap?.setMyLocationEnabled(true);
                getLocationNearBy()
            }
        } catch (se: SecurityException) {
        }


    }

    /**
     * Hides the soft keyboard only when some view in the activity has focus.
     */
    fun hideKeyboard() {
        if (activity != null) {
            // Check if no view has focus:
            val view = activity.currentFocus
            if (view != null) {
                val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * Only the location request is handled: a first result of granted restarts initLocation, and
     * anything else, including an empty result, shows the settings hint.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == Utils.PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults != null && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation()
            } else {
                // Show alert
                AlertFactory.showAlert(activity, "", "Check your permissions in Settings -> Apps -> \\n\" + \"Oops -> Permissions")
            }
        }


    }

    /**
     * Returning false keeps the map's default behaviour of centring the marker and opening its
     * info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only markers recorded in mapData open a profile; taps on other info windows do nothing.
     */
    override fun onInfoWindowClick(marker: Marker) {
        val user = mapData?.get(marker)
        if (user != null) {
            val intent = Intent(activity, TutorialActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(IntentExtra.USER_PROFILE, user)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onMapClick(latLng: LatLng) {

    }

    /**
     * Every tap is ignored while checkBanned() returns true. The job buttons require a non-empty
     * selectedRide and confirm through a dialog before writing true under the customer id and the
     * ride's driver id.
     */
    override fun onClick(view: View) {
        if(!checkBanned()) {
            when (view.id) {
                R.id.rider_googlemap -> {
                    // With a ride, the route goes to the delivery point in driving mode (mode=d),
                    // and the intent is pinned to the Google Maps app; if that app is missing, a
                    // toast is shown instead of a crash.
                    var uri = Uri.EMPTY
                    if (!Ride.isEmpty(selectedRide)) {
                        Uri.encode(selectedRide.delivery.name)
                        uri = Uri.parse("google.navigation:q=" + selectedRide.delivery.latitude + "," + selectedRide.delivery.longitude + "&mode=d")
                        Log.e(TAG, "uri - " + uri.toString())
                    } else {
                        uri = Uri.parse("google.navigation:geo:" + myLocation?.latitude + "," + myLocation?.longitude + "&mode=d")
                    }
                    try {
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } catch (e: ActivityNotFoundException) {
                        // Google Map is not here.
                        Toast.makeText(mContext!!, "Please install Google Map application on your device", Toast.LENGTH_SHORT).show()
                    }
                }
                // Works like the delivery button but routes to the pickup point.
                R.id.rider_googlemap_pickup -> {
                    var uri = Uri.EMPTY
                    if (!Ride.isEmpty(selectedRide)) {
                        uri = Uri.parse("google.navigation:q=" + selectedRide.pickup.latitude + "," + selectedRide.pickup.longitude + "&mode=d")
                        Log.e(TAG, "uri - " + uri.toString())
                    } else {
                        uri = Uri.parse("google.navigation:geo:" + myLocation?.latitude + "," + myLocation?.longitude + "&mode=d")
                    }
                    try {
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } catch (e: ActivityNotFoundException) {
                        // Google Map is not here.
                        Toast.makeText(mContext!!, "Please install Google Map application on your device", Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.rider_customer_arrived_dest -> {
                    if (Ride.isEmpty(selectedRide)) {
                        AlertFactory.showAlert(activity, "Warning", "We detected an error. Help me review your answer and try again.");
                        return
                    }

                    AlertFactory.showAlertDone(activity, "Job Complete", "Are you sure you arrived in DELIVERY location?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                            isCompleted = true
                            // Records arrival at the delivery point under the destination table
                            // and sets isCompleted.
                            FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_DEST + "/" + selectedRide.customerId + "/" + selectedRide.driverId).setValue(true);
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    })
                }
                R.id.rider_customer_arrived_pickup -> {
                    if (Ride.isEmpty(selectedRide)) {
                        AlertFactory.showAlert(activity, "Warning", "We detected an error. Help me review your answer and try again.");
                        return
                    }

                    AlertFactory.showAlertDone(activity, "Job Complete", "Are you sure you arrived in PICK-UP location?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                            // Records arrival at the pickup point; isCompleted is left unchanged.
                            FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_PICKUP + "/" + selectedRide.customerId + "/" + selectedRide.driverId).setValue(true);
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    })
                }
                R.id.rider_customer_cancel -> {
                    if (Ride.isEmpty(selectedRide)) {
                        AlertFactory.showAlert(activity, "Warning", "We detected an error. Help me review your answer and try again.");
                        return
                    }

                    AlertFactory.showAlert(activity, "Job Cancel", "Are you sure you want to cancel job?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()

                            // Cancelling deletes the customer's request and picked entries, this
                            // rider's picked entry and the rider's accept entry for the customer.
                            // It then resets selectedRide, so bindData hides the panel, clears the
                            // markers and detaches both listeners.
                            val mDatabase = FirebaseDatabase.getInstance().getReference()
                            mDatabase.child(DBInfo.TBL_REQUEST + "/" + selectedRide.customerId).removeValue()
                            mDatabase.child(DBInfo.TBL_PICKED + "/" + selectedRide.customerId).removeValue()
                            mDatabase.child(DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId()).removeValue()

                            mDatabase.child(DBInfo.TBL_ACCEPT + "/" + FirebaseManager.instance?.getMyUserId() + "/" + selectedRide.customerId).removeValue()

                            selectedRide = Ride()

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
                R.id.rider_customer_complete -> {

                    // The payment account is checked before the ride: a null or empty id
                    // (TextUtils.isEmpty) stops here with a warning.
                    val stripeAccountId =   FirebaseManager.instance?.ME?.stripeAccountId

                    if(TextUtils.isEmpty(stripeAccountId)) {

                        AlertFactory.showAlert(activity, "Warning", "Please connect your payment method to this app to receive a payment")
                        return;
                    }

                    if (Ride.isEmpty(selectedRide)) {
                        AlertFactory.showAlert(activity, "Warning", "We detected an error. Help me review your answer and try again.");
                        return
                    }

                    AlertFactory.showAlertDone(activity, "Job Complete", "Are you sure you arrived in DELIVERY location?", "Yes", "No", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {
                            dialog.dismiss()
                            isCompleted = true
                            // Completion writes under the arrived table, while the destination
                            // button writes under the destination table, although both dialogs ask
                            // the same question.
                            FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_ARRIVED + "/" + selectedRide.customerId + "/" + selectedRide.driverId).setValue(true);
                        }

                        override fun onClickNo(dialog: AlertDialog) {
                            dialog.dismiss()
                        }

                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    })
                }
                R.id.rider_customer_information -> {
                    // Guards against a double tap starting two profile loads.
                    if (isOpenProfile) return

                    isOpenProfile = true
                    showProgressHUD("")
                    // Loads the customer's user record once and opens the detail profile with it;
                    // a missing record only closes the progress HUD.
                    FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_USER + "/" + selectedRide.customerId).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError?) {
                            isOpenProfile = false
                            hideProgressHUD()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot?) {

                            isOpenProfile = false
                            hideProgressHUD()

                            if (dataSnapshot!!.exists()) {
                                val mCustomer = dataSnapshot.getValue(User::class.java)!!
                                val intent = Intent(activity, CDetailProfileActivity::class.java)
                                val bundle = Bundle()
                                bundle.putParcelable(IntentExtra.USER_PROFILE, mCustomer)
                                intent.putExtras(bundle)
                                this@HomeFragment.startActivity(intent)
                            }
                        }
                    })
                }
                // Loads the customer record once and opens the chat with it; unlike the profile
                // button there is no guard, so each tap starts its own load.
                R.id.rider_customer_message -> {
                    showProgressHUD("")
                    FirebaseDatabase.getInstance().getReference().child(DBInfo.TBL_USER + "/" + selectedRide.customerId).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError?) {
                            hideProgressHUD()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            hideProgressHUD()
                            if (dataSnapshot!!.exists()) {
                                val mCustomer = dataSnapshot.getValue(User::class.java)!!
                                val intent = Intent(activity, ChatViewActivity::class.java)
                                val bundle = Bundle()
                                bundle.putParcelable(IntentExtra.CHATVIEW_USER, mCustomer)
                                intent.putExtras(bundle)
                                this@HomeFragment.startActivity(intent)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Opens the place autocomplete overlay with request code PLACE_PICKER_REQUEST. A direct call
     * only goes ahead while the search field reads exactly Search, and no call goes ahead while a
     * search is marked open. The flag is set only after the intent starts, so a Play Services
     * exception leaves it false.
     */
    fun actionSearchPlace(isDirect: Boolean) {

        val searchText = tvSearchPlace?.text.toString()
        if ((isDirect && !TextUtils.equals(searchText, "Search")) || isOpenSearch) {
            return
        }

        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(activity);
            startActivityForResult(intent, PLACE_PICKER_REQUEST);
            isOpenSearch = true

        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    /**
     * Ignored for a banned rider. Every update, from either provider, refreshes the GeoFire entry,
     * stores myLocation and moves the camera, whereas onMyLocationChange moves the camera only
     * once.
     */
    override fun onLocationChanged(location: Location?) {

        if(FirebaseManager.instance?.ME?.banned ?: false) return

        if (location != null) {
            // GeoFire's g and l are updated in place, keeping the node's other fields.
            geoFire?.databaseReference?.child(FirebaseAuth.getInstance().currentUser?.uid)?.updateChildren(mapOf("g" to GeoHash(location.latitude, location.longitude).geoHashString, "l" to listOf(location.latitude, location.longitude)))

            myLocation = location
            getLocationNearBy()
        }

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    /**
     * A provider turning on requests one more update from both providers.
     */
    override fun onProviderEnabled(provider: String) {
        initLocation()

        val manager = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onProviderDisabled(provider: String) {

    }

    /**
     * Watches the chat channel's read flag: true hides the new-message badge; false, a missing
     * node or a null value shows it; a cancelled listen hides it.
     */
    var messageListener: ValueEventListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError?) {
            ivMsgNotify?.visibility = View.GONE
        }

        override fun onDataChange(dataSnapshot: DataSnapshot?) {

            val read = dataSnapshot?.getValue(Boolean::class.java) ?: false

            if (read) {
                ivMsgNotify?.visibility = View.GONE
            } else {
                ivMsgNotify?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Draws the customer's live position. The old marker is removed on every change, and a new one
     * is added only when the node exists, parses and the map is ready, so a deleted status node
     * leaves no marker. Both latitude and longitude must be present in the node.
     */
    val customerStatusListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError?) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            mSelectedMarker?.remove()
            if (dataSnapshot!!.exists()) {
                customerStatus = dataSnapshot.getValue(CustomerStatus::class.java)
                if (customerStatus != null) {
                    val currentPos = com.google.android.gms.maps.model.LatLng(customerStatus!!.latitude!!, customerStatus!!.longitude!!)
                    val markerOptions = MarkerOptions().position(currentPos)

                    markerOptions.icon(icCustomer)

                    if (mGoogleMap != null) {
                        mSelectedMarker = mGoogleMap?.addMarker(markerOptions)
                    }
                }
            }
        }
    }

    /**
     * Created in onCreateView; its database reference is where onLocationChanged writes the
     * location.
     */
    var geoFire: GeoFire? = null
    /**
     * At most one progress HUD is referenced at a time.
     */
    var mProgressDialog: ProgressHUD? = null

    /**
     * Makes the screen match selectedRide. Both listeners are detached first, so repeated calls
     * from onResume, the picked-ride read and cancel never stack duplicate listeners.
     */
    fun bindData() {

        customerStatusQuery?.removeEventListener(customerStatusListener)

        messageQuery?.removeEventListener(messageListener)

        if (Ride.isEmpty(selectedRide)) {
            mSelectedMarker?.remove()
            mDeliveryMarker?.remove()
            mPickupMarker?.remove()
            customerInfoContainer?.visibility = View.GONE
            ivMsgNotify?.visibility = View.GONE
        } else {
            customerInfoContainer?.visibility = View.VISIBLE
            tvPickup?.text = selectedRide.pickup.name
            tvDelivery?.text = selectedRide.delivery.name
            tvInstruction?.text = "Instructions:\n" + selectedRide.instructions

            // The rider sees the ride fee times Constant.DRIVER_RATIO, formatted to two decimals,
            // so an amount of 12.5 shows as Fee: $12.50.
            val driveAmount = Constant.DRIVER_RATIO * selectedRide.fee
            tvFee?.let { it.text = String.format("Fee: $%.2f", driveAmount) }

            Utils.loadAvatar(mContext, ivAvatar!!, selectedRide.customerId)
            Utils.loadName(mContext, tvName!!, selectedRide.customerId, "Unknown")

            mPickupMarker?.remove()
            var currentPos = com.google.android.gms.maps.model.LatLng(selectedRide.pickup.latitude, selectedRide.pickup.longitude)
            var markerOptions = MarkerOptions().position(currentPos)
            markerOptions.icon(icPickup)

            // Markers are drawn here only when the map is ready; otherwise initializeMap draws
            // them once it is.
            if (mGoogleMap != null) {
                mPickupMarker = mGoogleMap?.addMarker(markerOptions)
            }

            mDeliveryMarker?.remove()
            currentPos = com.google.android.gms.maps.model.LatLng(selectedRide.delivery.latitude, selectedRide.delivery.longitude)
            markerOptions = MarkerOptions().position(currentPos)
            markerOptions.icon(icDelivery)

            if (mGoogleMap != null) {
                mDeliveryMarker = mGoogleMap?.addMarker(markerOptions)
            }

            val mDatabase = FirebaseDatabase.getInstance().getReference()
            customerStatusQuery = mDatabase.child(DBInfo.TBL_CUSTOMERSTATUS + "/" + selectedRide.customerId)
            customerStatusQuery?.addValueEventListener(customerStatusListener)

            // The read-flag path sits under this rider's uid and the channel id that
            // Utils.combineForChatChannel builds from both ids; a null id is passed as an empty
            // string.
            messageQuery = mDatabase.child(DBInfo.TBL_CHANNEL + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + Utils.combineForChatChannel(FirebaseAuth.getInstance().currentUser?.uid ?: "", selectedRide.customerId ?: "") + "/" + DBInfo.CHANNEL_ISREAD)
            messageQuery?.addValueEventListener(messageListener)

        }
    }

    /**
     * Latitude and longitude are written as two separate setValue calls, so a reader can briefly
     * see a new latitude paired with the old longitude. Only the first fix moves the camera; later
     * fixes just update myLocation. A banned rider's changes are ignored, as in onLocationChanged.
     */
    override fun onMyLocationChange(location: Location) {

        if(FirebaseManager.instance?.ME?.banned ?: false) return

        FirebaseDatabase.getInstance().getReference().child("/" + DBInfo.TBL_RIDESTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.RIDESTATUS_LATITUDE).setValue(location.getLatitude())
        FirebaseDatabase.getInstance().getReference().child("/" + DBInfo.TBL_RIDESTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/" + DBInfo.RIDESTATUS_LONGITUDE).setValue(location.getLongitude())

        myLocation = location

        if (!isMyLocationChanged) {
            getLocationNearBy()
            isMyLocationChanged = true
        }
    }

    /**
     * Adds a marker with the user's name as its snippet and records the pair in mapData when that
     * map exists, so onInfoWindowClick can find the user.
     */
    private fun setMark(position: com.google.android.gms.maps.model.LatLng, user: User) {

        val markerOptions = MarkerOptions()
                .position(position).snippet(user.name)

        val marker = mGoogleMap?.addMarker(markerOptions)

        if (mapData != null) {
            mapData!!.put(marker!!, user)
        }
    }

    /**
     * Dismisses any HUD already showing before creating a new one, so a visible HUD is never left
     * without a reference.
     */
    private fun showProgressHUD(text: String) {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }

        mProgressDialog = ProgressHUD.show(activity, text, true)
        mProgressDialog?.show()
    }

    /**
     * Nulls the field after dismissing, so later calls do nothing.
     */
    private fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }

    /**
     * Shared by every instance: newInstance sets mContext, and onCreateView replaces it again.
     */
    companion object {
        val TAG = HomeFragment::class.java.simpleName
        var mContext: Context? = null
        /**
         * Request code for the place search; it can be changed only inside the class.
         */
        var PLACE_PICKER_REQUEST = 2001
            private set
        var FRAGMENT_TAG = "com_mobile_rider_home_fragment_tag"
            private set

        /**
         * Default pixel size until newInstance runs; onCreateView reads it when scaling the marker
         * icons.
         */
        var MARKER_SIZE = 50

        /**
         * Records the context and sizes markers to a fifteenth of the screen width with integer
         * division, so a width of 1080 gives 72.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context

            MARKER_SIZE = Utils.getScreenWidth(context) / 15

            return HomeFragment()
        }
    }
}
