/*
 * Runs the driver-side screen. A bottom bar swaps four cached fragments in one container. Firebase
 * Realtime Database listeners attached in onCreate deliver incoming customer requests, pickup and
 * cancellation state, Stripe data, payments, unread-message flags and the server clock offset.
 * onCreate also writes the driver's device token and a ride-status node, then starts location
 * updates that patch that node's geohash and coordinates. Requests open a CustomersDialog with a
 * sound and a screen flash, and onAccept and onReject write the choice back. The shared flags
 * isAccepted and isShowed decide whether further requests are shown, and onDestroy detaches the
 * listeners and location updates.
 */
package com.belnovo.oops.activities.rider

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.Constant
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.fragments.rider.HomeFragment
import com.belnovo.oops.fragments.rider.RMessagesFragment
import com.belnovo.oops.fragments.rider.RProfileFragment
import com.belnovo.oops.fragments.rider.RSettingsFragment
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.RideStatus
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.belnovo.oops.views.CustomerAlertClickListener
import com.belnovo.oops.views.CustomersDialog
import com.facebook.login.LoginManager
import com.firebase.client.Firebase
import com.firebase.geofire.GeoFire
import com.firebase.geofire.core.GeoHash
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import java.util.Date
import java.util.Locale

/**
 * The activity is its own click, location and customer-dialog listener, so tab taps, location
 * fixes and accept or reject choices all arrive through this one instance.
 */
class RiderActivity: BaseActivity(), View.OnClickListener, LocationListener, CustomerAlertClickListener {
    companion object {
        private val TAG = RiderActivity::class.java.simpleName

        /**
         * Positions passed to showFragment. Each is one more than the one before, so map is 0,
         * messages 1, profile 2 and settings 3. They are compared with currentPosition and are not
         * keys of mFragmentMap.
         */
        private val FRAGMENT_MAP_TAG = 0
        private var FRAGMENT_MESSAGE_TAG = FRAGMENT_MAP_TAG + 1
        private var FRAGMENT_PROFILE_TAG = FRAGMENT_MESSAGE_TAG + 1
        private var FRAGMENT_SETTINGS_TAG = FRAGMENT_PROFILE_TAG + 1
    }

    /**
     * Bottom-bar tabs. Each showFragment call that switches tabs leaves exactly one of them
     * selected.
     */
    var vMap : View? = null
    var vMessages : View? = null
    var vProfile : View? = null
    var vSettings : View? = null
    /**
     * Unread-message badge. It is hidden at start and is toggled only by messageListener.
     */
    var ivMsgNotify : ImageView? = null

    /**
     * -1 matches no tab position, so the first showFragment call in onCreate always goes through.
     */
    var currentPosition = -1

    /**
     * Built once in onCreate and keyed by each fragment's FRAGMENT_TAG. Tab switches reuse the
     * same instances, and the listeners cast the HomeFragment entry directly, so that entry must
     * be present.
     */
    var mFragmentMap : MutableMap <String, Fragment>? = null
    var mFragment: Fragment? = null
    /**
     * Full-screen flash overlay for manageBlinkEffect. It is GONE except while the animation runs.
     */
    var vView: View? = null

    /**
     * Each query is kept in a field so onDestroy can remove its listener from the same reference.
     */
    var query: Query? = null
    var requestQuery: Query? = null
    var pickedQuery : Query? = null
    var geoFire: GeoFire? = null
    /**
     * Null while no request list is open. It is created on the first request batch and set back to
     * null after an accept, a reject or a pickup.
     */
    var customersDialog: CustomersDialog? = null
    /**
     * True while this driver holds a job, and customerRequestListener ignores new requests while
     * it is set. onAccept and an existing pickup entry set it; a pickup entry that disappears
     * clears it.
     */
    var isAccepted = false
    var serverTimeQuery: Query? = null
    var mediaPlayer: MediaPlayer? = null
    /**
     * Keeps show() from being called twice on the same dialog. It is reset on dismiss, accept and
     * reject.
     */
    var isShowed = false
    var stripeQuery: Query? = null
    var paidQuery: Query? = null
    var messageQuery: Query? = null

    /**
     * Accepting writes this driver's id into the customer's request node, hands the ride to
     * HomeFragment and closes the dialog. isAccepted is set first, so request updates that arrive
     * meanwhile are ignored. isCompleted is cleared so that a later disappearance of the pickup
     * entry counts as a cancellation in customerPickedListener.
     */
    override fun onAccept(dialog: Dialog, index: Int, userId: String, ride: Ride) {
        dialog.dismiss()
        stopPlay()
        isAccepted = true
        (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).isCompleted = false
        val databaseResources = FirebaseDatabase.getInstance().reference
        // The path is TBL_REQUEST/<userId>/REQUEST_DRIVERID, where userId is the customer key
        // taken from this driver's TBL_ACCEPT list.
        val reference = databaseResources.child(DBInfo.TBL_REQUEST + "/" + userId + "/" + DBInfo.REQUEST_DRIVERID)
        reference.setValue(FirebaseManager.instance?.getMyUserId())
        ride.driverId = FirebaseManager.instance?.getMyUserId()
        (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).selectedRide = ride
        (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).bindData()
        // Clearing and nulling the dialog makes the next request batch build a fresh
        // CustomersDialog rather than append to this one.
        customersDialog?.clear()
        customersDialog = null
        isShowed = false
    }

    /**
     * Rejecting deletes only this customer's entry under the driver's TBL_ACCEPT node. That change
     * fires customerRequestListener again, which builds a new dialog for any customers still
     * listed, provided its other checks pass.
     */
    override fun onReject(dialog: Dialog, index: Int, userId: String, ride: Ride) {
        dialog.dismiss()
        stopPlay()
        val databaseResources = FirebaseDatabase.getInstance().reference
        databaseResources.child(DBInfo.TBL_ACCEPT + "/" + FirebaseManager.instance?.getMyUserId() + "/" + userId).removeValue()
        customersDialog?.clear()
        customersDialog = null
        isShowed = false
    }

    /**
     * Order matters here. The fragment map and tab views exist before showFragment runs, and the
     * ride-status node is written before initLocation starts the updates that patch it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rider)

        // A non-empty messaging token is stored both on the cached user and under
        // users/<uid>/deviceToken. An empty token skips both writes.
        if (FirebaseInstanceId.getInstance() !== null) {
            val token = FirebaseInstanceId.getInstance().token
            if (!TextUtils.isEmpty(token)) {
                FirebaseManager.instance?.ME?.deviceToken = token

                FirebaseDatabase.getInstance().reference.
                        child("/users/" + FirebaseManager.instance?.getMyUserId() + "/deviceToken").setValue(token)
            }
        }

        // Starts the back-press window so the first comparison in onBackPressed has a base time.
        backPressedTime = System.currentTimeMillis()

        // Marks the stored user type as rider. actionLogOut resets it to USER_EMPTY.
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_RIDER)

        mFragmentMap = HashMap()
        mFragmentMap!!.put(HomeFragment.FRAGMENT_TAG, HomeFragment.newInstance(this))
        mFragmentMap!!.put(RMessagesFragment.FRAGMENT_TAG, RMessagesFragment.newInstance(this))
        mFragmentMap!!.put(RProfileFragment.FRAGMENT_TAG, RProfileFragment.newInstance(this))
        mFragmentMap!!.put(RSettingsFragment.FRAGMENT_TAG, RSettingsFragment.newInstance(this))

        vMap = findViewById(R.id.rider_bottom_map)
        vMap?.setOnClickListener(this)

        vMessages = findViewById(R.id.rider_bottom_messages)
        vMessages?.setOnClickListener(this)

        vProfile = findViewById(R.id.rider_bottom_profile)
        vProfile?.setOnClickListener(this)

        vSettings = findViewById(R.id.rider_bottom_settings)
        vSettings?.setOnClickListener(this)

        ivMsgNotify = findViewById(R.id.rider_bottom_ic_messages_notify)
        ivMsgNotify?.visibility = View.GONE

        vView = findViewById(R.id.rider_view)
        vView?.visibility = View.GONE

        // Opens on the map tab. showFragment does not read the isPushed argument.
        showFragment(FRAGMENT_MAP_TAG, true)

        // GeoFire is bound to the TBL_RIDESTATUS root, so the child it keeps for this uid is the
        // same node that is written below with rideStatus.toMap().
        val ref = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_RIDESTATUS)
        geoFire = GeoFire(ref)

        val databaseReference = FirebaseDatabase.getInstance().reference
        query = databaseReference.child(DBInfo.TBL_USER + "/" + FirebaseAuth.getInstance().currentUser?.uid)
        // userProfileListener keeps the cached profile current. The Stripe, broken and banned
        // checks elsewhere read that cached copy.
        query!!.addValueEventListener(userProfileListener)

        //========================
        // save ride status into firebase
        val rideStatus = RideStatus()
        rideStatus.driverId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        // Throws and aborts onCreate when FirebaseManager.ME or its googlePlace is null, so both
        // must be loaded before this activity starts.
        rideStatus.latitude = FirebaseManager.instance?.ME?.googlePlace?.latitude ?: throw NullPointerException()
        rideStatus.longitude = FirebaseManager.instance?.ME?.googlePlace?.longitude ?: throw NullPointerException()

        // An empty uid means no signed-in user. In that case no database listeners are attached,
        // and the alert leads to logout.
        if (!TextUtils.isEmpty(FirebaseAuth.getInstance().currentUser?.uid)) {
            // setValue replaces the whole node under this uid, so any earlier ride status for this
            // driver is reset.
            FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_RIDESTATUS + "/" + FirebaseAuth.getInstance().currentUser?.uid).setValue(rideStatus.toMap())

            pickedQuery = databaseReference.child(DBInfo.TBL_PICKED + "/" + FirebaseAuth.getInstance().currentUser?.uid)
            pickedQuery!!.addValueEventListener(customerPickedListener)

            // TBL_ACCEPT/<uid> holds one child per customer request, keyed by the customer's user
            // id. customerRequestListener collects those keys.
            requestQuery = databaseReference.child(DBInfo.TBL_ACCEPT + "/" +  FirebaseAuth.getInstance().currentUser?.uid)
            requestQuery!!.addValueEventListener(customerRequestListener)

            stripeQuery = databaseReference.child(DBInfo.TBL_STRIPE + "/" + FirebaseAuth.getInstance().currentUser?.uid)
            stripeQuery!!.addValueEventListener(stripeProfileListener)

            // Only the amount child is watched. paidListener later removes its parent
            // TBL_PAID/<uid> node.
            paidQuery = databaseReference.child(DBInfo.TBL_PAID + "/" + FirebaseAuth.getInstance().currentUser?.uid + "/amount")
            paidQuery!!.addValueEventListener(paidListener)


            // init unread message notification
            messageQuery = databaseReference.child(DBInfo.TBL_CHANNEL + "/" + FirebaseAuth.getInstance().currentUser?.uid)
            messageQuery!!.addValueEventListener(messageListener)

        } else {
            // Only the Done button acts: it dismisses the alert and logs out.
            AlertFactory.showAlert(this, "Warning",
                    "Account authentication is null. Please login again",
                    "Ok", "", object: AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {
                }

                override fun onClickNo(dialog: AlertDialog) {
                }


                override fun onClickDone(dialog: AlertDialog) {
                    dialog.dismiss()

                    actionLogOut()
                }
            })
        }
        //========================

        // init location
        initLocation()

        // .info/serverTimeOffset is the Realtime Database's estimate, in milliseconds, of how far
        // the server clock is from the local one.
        serverTimeQuery = databaseReference.child(".info/serverTimeOffset")
        serverTimeQuery?.addValueEventListener(serverTimeListener)
    }

    override fun onResume() {
        // Resets the back-press counter so a press before the app was backgrounded does not count
        // toward closing.
        backPressed = 0
        super.onResume()

    }

    override fun onStop() {
        super.onStop()
        // Stops any request sound when the screen is no longer visible.
        stopPlay()
    }

    /**
     * Asks the Geocoder for at most one address. No result, or any exception, leaves the empty
     * string as the return value.
     */
    fun getCityNameByCoordinates(lat: Double, lon: Double): String {
        var cityName = ""
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            if (addresses != null && addresses.size > 0) {
                cityName = addresses[0].locality
            }
        } catch (e: Exception) {
        }
        return cityName
    }

    /**
     * Works like getCityNameByCoordinates but returns the postal code, or an empty string.
     */
    fun getPostCodeByCoordinates(lat: Double, lon: Double): String {
        var postCode = ""
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            if (addresses != null && addresses.size > 0) {
                postCode = addresses[0].postalCode
            }
        } catch (e: Exception) {
        }
        return postCode
    }

    /**
     * With 500 ms and 100 m, a provider reports no more often than every half second, and only
     * after the device has moved about 100 metres.
     */
    var MIN_UDPATE_TIME: Long = 500
    var MIN_UPDATE_DISTANCE = 100f

    /**
     * Both fine and coarse permission must already be granted. Otherwise
     * Utils.checkLocationPermission is called and no updates are requested here. Network and GPS
     * fixes both reach onLocationChanged and patch the same ride-status node.
     */
    fun initLocation() {

        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        // check built-in location + permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // get location from the NETWORK and GPS
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UDPATE_TIME, MIN_UPDATE_DISTANCE, this)
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UDPATE_TIME, MIN_UPDATE_DISTANCE, this)

        } else {
            Utils.checkLocationPermission(this)
        }
    }

    override fun onDestroy() {
        // Each listener is removed by the same instance it was added with; all seven attached in
        // onCreate are detached here, and so are the location updates.
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.removeUpdates(this)
        query?.removeEventListener(userProfileListener)
        requestQuery?.removeEventListener(customerRequestListener)
        pickedQuery?.removeEventListener(customerPickedListener)
        serverTimeQuery?.removeEventListener(serverTimeListener)
        stripeQuery?.removeEventListener(stripeProfileListener)
        paidQuery?.removeEventListener(paidListener)
        messageQuery?.removeEventListener(messageListener)
        super.onDestroy()
    }

    /**
     * Mirrors users/<uid> into FirebaseManager.ME on every change.
     */
    val userProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // A null snapshot throws; a missing user node leaves FirebaseManager.ME unchanged.
            if (dataSnapshot?.exists() ?: throw NullPointerException()) {
                val firebaseManager = FirebaseManager.instance
                if (firebaseManager != null) {
                    firebaseManager.ME = dataSnapshot?.getValue(User::class.java) ?: throw NullPointerException()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    /**
     * backPressed counts presses in the current window, and backPressedTime marks when that window
     * started. See onBackPressed.
     */
    var backPressed = 0
    var backPressedTime: Long = 0

    /**
     * Choosing the tab that is already current does nothing. Otherwise all four tabs are
     * deselected, the matching one is selected, and its cached fragment replaces the container
     * content. An unknown position still updates currentPosition and clears every selection, but
     * it recommits the previous mFragment.
     */
    fun showFragment(position: Int, isPushed: Boolean) {
        if (currentPosition == position) {
            return
        }

        vMap?.isSelected = false
        vMessages?.isSelected = false
        vProfile?.isSelected = false
        vSettings?.isSelected = false
        currentPosition = position

        if (position == FRAGMENT_MAP_TAG) {
            vMap?.isSelected = true
            mFragment = mFragmentMap?.get(HomeFragment.FRAGMENT_TAG)

        } else if (position == FRAGMENT_MESSAGE_TAG) {
            vMessages?.isSelected = true
            mFragment = mFragmentMap?.get(RMessagesFragment.FRAGMENT_TAG)

        } else if (position == FRAGMENT_PROFILE_TAG) {
            vProfile?.isSelected = true
            mFragment = mFragmentMap?.get(RProfileFragment.FRAGMENT_TAG)

        } else if (position == FRAGMENT_SETTINGS_TAG) {
            vSettings?.isSelected = true
            mFragment = mFragmentMap?.get(RSettingsFragment.FRAGMENT_TAG)
        }

        if (mFragment != null) {
            val fm = fragmentManager
            val ft = fm.beginTransaction()

            // The transaction is not added to the back stack, so Back goes to onBackPressed's exit
            // handling rather than to the previous tab.
            ft.replace(R.id.rider_fragment_container, mFragment).commit()
        }
    }

    /**
     * Only a denied first result for the location request code shows the settings hint. A grant
     * shows nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Utils.PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertFactory.showAlert(this, "", "Check your permissions in Settings -> Apps -> \nOops -> Permissions")
            }
        }
    }

    /**
     * Each tab tap goes through showFragment with isPushed false. Any other view id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.rider_bottom_map -> showFragment(FRAGMENT_MAP_TAG, false)
            R.id.rider_bottom_messages -> showFragment(FRAGMENT_MESSAGE_TAG, false)
            R.id.rider_bottom_profile -> showFragment(FRAGMENT_PROFILE_TAG, false)
            R.id.rider_bottom_settings -> showFragment(FRAGMENT_SETTINGS_TAG, false)
        }
    }

    /**
     * Decides whether incoming requests are shown. An empty accept node closes any open dialog.
     * Otherwise the driver needs a Stripe account id and an unbroken car, accepted() must return
     * true, checkBanned() must return false, and no job may be held. The first check that fails
     * returns without showing anything. The customer ids then build a new dialog or are added to
     * the open one.
     */
    val customerRequestListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // A null snapshot throws here, as in userProfileListener.
            if (!(dataSnapshot?.exists() ?: throw NullPointerException())) {
                // The dialog is dismissed but kept. Its dismiss listener resets isShowed, so the
                // next batch calls addData on this same instance and shows it again.
                customersDialog?.clear()
                customersDialog?.dismiss()
                return
            }

            val strStripeId = FirebaseManager.instance?.ME?.stripeAccountId
            if (TextUtils.isEmpty(strStripeId)) {
                AlertFactory.showAlert(this@RiderActivity, "Warning", "Please connect your Stripe account to receive customer's request")
                return
            }

            val isBroken = FirebaseManager.instance?.ME?.broken ?: false
            if (isBroken) {
                AlertFactory.showAlert(this@RiderActivity, "Warning", "Please repair your car to receive customer's request")
                return
            }

            if (!accepted()) {
                return
            }

            if (checkBanned()) {
                return
            }

            if (isAccepted)
                return

            // Collects every key currently under the node, not only new ones, so a repeated update
            // passes the full list to addData again.
            val userIds = ArrayList<String>()
            dataSnapshot?.children?.forEach { requests ->
                userIds.add(requests.key)
            }

            if (userIds.size > 0) {

                if (customersDialog == null) {
                    customersDialog = CustomersDialog(this@RiderActivity, userIds, this@RiderActivity)
                    // Closing the dialog by any means stops the sound and lets the next batch show
                    // it again.
                    customersDialog?.setOnDismissListener { dialog ->
                        stopPlay()
                        isShowed = false
                    }

                } else {
                    customersDialog?.addData(userIds)
                }

                // The sound and the flash run on every non-empty update that passes the checks,
                // even when the dialog is already on screen.
                startPlay()

                manageBlinkEffect()

                if (!isShowed) {
                    isShowed = true
                    customersDialog?.show()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    /**
     * Watches TBL_PICKED/<uid>. If the node exists, the driver holds a job: isAccepted is set and
     * any request dialog is closed and dropped. If it is absent and Ride.isEmpty(ride) is false,
     * isAccepted is true and isCompleted is false, a cancellation notification is posted. In the
     * absent branch HomeFragment is then reset to an empty Ride and isAccepted is cleared, which
     * reopens the request flow.
     */
    val customerPickedListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (!(dataSnapshot?.exists() ?: throw NullPointerException())) {
                val ride = (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).selectedRide
                val isCompleted = (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).isCompleted
                if (!Ride.isEmpty(ride) && isAccepted && !isCompleted) {
                    Utils.showNotification(this@RiderActivity.applicationContext, "Oops", "YOUR CUSTOMER HAS CANCELLED THE JOB")
                }

                isAccepted = false

                (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).selectedRide = Ride()
                (mFragmentMap?.get(HomeFragment.FRAGMENT_TAG) as HomeFragment).bindData()

            } else {
                isAccepted = true
                customersDialog?.clear()
                customersDialog?.dismiss()
                customersDialog = null
            }
        }

        // A cancelled read leaves isAccepted true, so customerRequestListener stops showing
        // requests.
        override fun onCancelled(databaseError: DatabaseError?) {
            isAccepted = true
        }
    }

    /**
     * A banned driver's position is not written. For example, a fix at latitude 51.5 and longitude
     * -0.12 writes g as the GeoHash string of that point and l as the list [51.5, -0.12] under
     * TBL_RIDESTATUS/<uid>.
     */
    override fun onLocationChanged(location: Location?) {
        // update coordinates
        val isBanned = FirebaseManager.instance?.ME?.banned ?: false
        if (location != null && !isBanned) {
            if (geoFire != null) {
                // GeoFire's g and l are updated in place; setLocation would replace the whole node
                // and drop the fields written in onCreate.
                geoFire!!.databaseReference.child(FirebaseAuth.getInstance().currentUser?.uid).updateChildren(mapOf("g" to GeoHash(location.latitude, location.longitude).geoHashString, "l" to listOf(location.latitude, location.longitude)))
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    /**
     * Two presses within 3000 ms close the screen. Example: a press at t=0 shows the toast and
     * opens the window, and a press at t=2000 calls super.onBackPressed. If the second press comes
     * at t=3500 instead, the toast shows and the counter is reset to zero, so two more presses are
     * needed.
     */
    override fun onBackPressed() {
        backPressed++

        if (backPressed <= 1) {
            Toast.makeText(this, "Touch again to close app", Toast.LENGTH_SHORT).show()
            backPressedTime = System.currentTimeMillis()

        } else {
            if (System.currentTimeMillis() - backPressedTime > 3000) {
                Toast.makeText(this, "Touch again to close app", Toast.LENGTH_SHORT).show()
                backPressed = 0
                backPressedTime = System.currentTimeMillis()

            } else {
                backPressed = 0
                super.onBackPressed()

            }
        }
    }

    /**
     * Publishes server time through Utils. serverTime is the local clock plus the offset, and
     * ServerOffset is the raw offset. Example: a local time of 1,000,000 ms with an offset of
     * -250.0 gives 999,750 ms. On cancel, the local clock is used with an offset of 0.
     */
    var serverTimeListener: ValueEventListener = object: ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            Utils.serverTime = Date()
            Utils.ServerOffset = 0.0
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A null offset throws.
            val offset = dataSnapshot.getValue(Double::class.java) ?: throw NullPointerException()
            val estimatedServerTimeMs = System.currentTimeMillis() + offset
            Utils.serverTime = Date(estimatedServerTimeMs.toLong())
            Utils.ServerOffset = offset
        }
    }

    /**
     * isLoadedStripe is set on every delivery, even when the node is absent, and in that case
     * stripeModel keeps its previous value. When the node is present, the model is cached and the
     * profile tab refreshes if it is on screen.
     */
    var stripeProfileListener: ValueEventListener = object: ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            FirebaseManager.instance?.isLoadedStripe = true
            if (dataSnapshot.exists()) {
                FirebaseManager.instance?.stripeModel = dataSnapshot.getValue(StripeModel::class.java)

                if (mFragment != null && mFragment is RProfileFragment) {
                    (mFragment as RProfileFragment).bindStripeData()
                }
            }
        }
    }

    /**
     * Shows the driver's share of a payment. Example: an amount of 20.0 is shown as 20.0 ×
     * Constant.DRIVER_RATIO, formatted by Utils.format. Every button removes the whole
     * TBL_PAID/<uid> node, which fires this listener again with no data, so the alert is not
     * repeated.
     */
    val paidListener = object: ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError?) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (dataSnapshot?.exists() ?: false) {
                // A null value falls back to 0.0.
                val amount = dataSnapshot?.getValue(Double::class.java) ?: 0.0
                val drivePaidAmount = amount * Constant.DRIVER_RATIO
                val message = "Paid to you : $ " + Utils.format(drivePaidAmount)

                AlertFactory.showAlertDone(this@RiderActivity, "Payment", message, "Ok", "", object: AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()

                        FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_PAID + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                        FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_PAID + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                    }

                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                        FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_PAID + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
                    }
                })
            }
        }
    }

    /**
     * play default notification sound.
     */
    fun startPlay() {
        try {
            // Each call releases the previous player, then creates a new one and replaces the
            // reference.
            mediaPlayer?.release()
            // R.raw.notification is played once. MediaPlayer.create returns null when it cannot
            // build a player, and the ?. call then skips start.
            mediaPlayer = MediaPlayer.create(this, R.raw.notification)
            mediaPlayer?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from onAccept, onReject, the dialog's dismiss listener and onStop. Player exceptions
     * are printed and swallowed.
     */
    fun stopPlay() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Animates vView's background from white to black to white over 200 ms. With repeatCount 2 it
     * makes three passes, about 600 ms in all. ArgbEvaluator blends each colour channel rather
     * than the raw integers. The overlay is visible from start until end or cancel.
     */
    @SuppressLint("WrongConstant")
    fun manageBlinkEffect() {
        val anim = ObjectAnimator.ofInt(vView, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        anim.duration = 200
        anim.setEvaluator(ArgbEvaluator())
        anim.repeatCount = 2
        anim.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animator: Animator) {
                Log.e(TAG, "animation start")
                vView?.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animator: Animator) {
                Log.e(TAG, "animation end")
                vView?.visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator) {
                vView?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })

        anim.start()
    }

    /**
     * Signs out of the social provider, blanks the stored device token, clears cached data, signs
     * out of both Firebase clients, resets the login preferences and opens WelcomeActivity.
     * finish() then removes this screen from the back stack.
     */
    private fun actionLogOut() {
        if (FirebaseAuth.getInstance() != null) {
            //==================================================
            // Disconnect google plus and facebook service
            val listUserInfo = FirebaseAuth.getInstance().currentUser?.providerData ?: ArrayList()
            // Google sign-out runs only when there are at least two provider entries and one of
            // the first two is google.com. Every other case, including a single entry, goes to the
            // Facebook LoginManager.
            if (listUserInfo.size > 1 && (listUserInfo.get(1).providerId == "google.com" || listUserInfo.get(0).providerId == "google.com")) {
                try {
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                            .requestEmail()
                            .build()

                    val gClient = GoogleSignIn.getClient(this, gso)
                    gClient.signOut()

                } catch (ex: Exception) {
                    Log.e(RiderActivity.TAG, "error " + ex.message)
                }

            } else {
                LoginManager.getInstance().logOut()
            }
            //==================================================

            // clear data
            FirebaseDatabase.getInstance().reference.child("/users/" + FirebaseManager.instance?.getMyUserId() + "/deviceToken").setValue("")
            FirebaseManager.instance?.clear()

            FirebaseAuth.getInstance().signOut()
            // The legacy Firebase client is signed out separately from FirebaseAuth.
            val fireBase = Firebase("https://project-db.example")
            fireBase.unauth()
            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
            PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_EMPTY)

            val loginintent = Intent(this, WelcomeActivity::class.java)
            startActivity(loginintent)
            finish()
        }
    }

    /**
     * Shows the badge when any channel under TBL_CHANNEL/<uid> has a CHANNEL_ISREAD child equal to
     * false. The badge is hidden first on each update, and the labelled break stops at the first
     * unread channel. A null flag counts as read.
     */
    var messageListener: ValueEventListener = object: ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError?) {
            ivMsgNotify?.visibility = View.GONE
        }

        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            ivMsgNotify?.visibility = View.GONE
            if (dataSnapshot?.exists() ?: false) {
                loop@
                for(channels in dataSnapshot?.children!!) {
                    for(snapshot in channels.children) {
                        if (TextUtils.equals(snapshot.key, DBInfo.CHANNEL_ISREAD)) {
                            val isRead = snapshot.getValue(Boolean::class.java) ?: true
                            if (!isRead) {
                                ivMsgNotify?.visibility = View.VISIBLE
                                break@loop
                            }
                        }
                    }
                }
            }
        }
    }
}
