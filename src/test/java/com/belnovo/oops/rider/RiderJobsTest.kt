/*
 * Exercises the driver's home and screens under Robolectric against the local Firebase and the
 * granted permissions. Most tests sign a driver in through Welcome, keep the home's controller in
 * `riderScreen`, and then write database records as the customer's side would, so the home reacts
 * to them. The tests check the home's lists, dialogs and started intents, and what its buttons
 * write back. `me` and `cust` are the ids of the driver and customer accounts, set by `setUp` and
 * the sign-in helpers. `fix`, `answer` and `photo` stand in for GPS fixes, picker results and
 * image files.
 */
package com.belnovo.oops.rider

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.TestSupport.idle
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.customer.CDetailProfileActivity
import com.belnovo.oops.activities.rider.EditReviewActivity
import com.belnovo.oops.activities.rider.ProofRegisterActivity
import com.belnovo.oops.activities.rider.RDetailProfileActivity
import com.belnovo.oops.activities.rider.REditProfileActivity
import com.belnovo.oops.activities.rider.RatingDetailActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.fragments.rider.HomeFragment
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.ProofImages
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.User
import com.belnovo.oops.views.AlertFactory
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.soundcloud.android.crop.Crop
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The driver's jobs (issue 7), from the driver's home after a sign-in through Welcome. */
@RunWith(RobolectricTestRunner::class)
class RiderJobsTest {
    /**
     * The driver's id, set by each sign-in helper before the home is built.
     */
    private lateinit var me: String
    /**
     * A customer account that exists in every test, created afresh by `setUp`.
     */
    private lateinit var cust: String
    /**
     * The home's controller is kept so a test can drive its lifecycle, as the position test does
     * when it destroys the home.
     */
    private lateinit var riderScreen: ActivityController<RiderActivity>

    @Before
    fun setUp() {
        TestSupport.reset()
        AlertFactory.isShowed = false
        // Location, camera and storage are granted up front, so the home and the photo pickers
        // never stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        cust = TestSupport.account("cat@oops.test", User().apply { firstName = "Cat"; lastName = "Ray"; userType = UserType.USER_CUSTOMER })
    }

    @Test
    fun goOnlinePublishesTokenAndPosition() {
        val rider = home()
        // Going online stores the device's messaging token on the driver's user record.
        assertEquals(FirebaseInstanceId.getInstance().token, db("users/$me/deviceToken"))

        fix(rider, 51.5, -0.12)
        // A fix is stored as the `l` pair `[latitude, longitude]` and moves the map camera to it.
        assertEquals(listOf(51.5, -0.12), db("ridestatus/$me/l"))
        assertEquals(51.5, homeFragment(rider).mGoogleMap!!.cameraPosition.target.latitude, 1e-9)

        // Off the map tab a fix keeps the status node's other fields; a closed home publishes nothing.
        rider.findViewById<View>(R.id.rider_bottom_profile).performClick()
        fix(rider, 52.0, -0.2)
        assertEquals(listOf(52.0, -0.2), db("ridestatus/$me/l"))
        // The second fix rewrites only `l`; `latitude` keeps the first fix's 51.5, so the write
        // leaves the node's other fields alone.
        assertEquals(51.5, db("ridestatus/$me/latitude"))
        // Once the home is destroyed it stops publishing, so the third fix leaves `l` at the
        // second fix's value.
        riderScreen.pause().stop().destroy()
        fix(rider, 53.0, -0.3)
        assertEquals(listOf(52.0, -0.2), db("ridestatus/$me/l"))
    }

    @Test
    fun bannedDriverPublishesNoPosition() {
        val rider = home()
        FirebaseDatabase.getInstance().reference.child("users/$me/banned").setValue(true)
        idle()
        fix(rider, 51.5, -0.12)
        // Once banned, the status latitude stays at 51.0 instead of taking the fix's 51.5.
        assertEquals(51.0, db("ridestatus/$me/latitude"))
    }

    @Test
    fun carBrokenSwitchWritesBothWays() {
        val switch = home().findViewById<SwitchCompat>(R.id.rider_broken_switch)
        switch.performClick()
        idle()
        assertEquals(true, db("users/$me/broken"))
        switch.performClick()
        idle()
        assertEquals(false, db("users/$me/broken"))
    }

    @Test
    fun requestIsRejectedThenAccepted() {
        // Any media source is given empty info, so the request sound can be prepared under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val rider = home()
        val dan = TestSupport.account("dan@oops.test", User().apply { firstName = "Dan"; userType = UserType.USER_CUSTOMER })
        request(cust, "Pick St")
        val sound = rider.mediaPlayer!!
        request(dan, "Dan St")
        // A second request ends the first request's sound, so the sound players do not pile up.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)

        row(requestRows(), "Dan St").findViewById<View>(R.id.request_listitem_reject).performClick()
        idle()
        // Rejecting removes that customer's entry from the driver's `accept` list and drops its
        // row, while the other request stays.
        assertNull(db("accept/$me/$dan"))
        assertEquals(listOf("Pick St"), requestRows().map { it.text(R.id.request_listitem_pickup) })

        row(requestRows(), "Pick St").findViewById<View>(R.id.request_listitem_accept).performClick()
        idle()
        // Accepting writes the driver's id into the customer's request.
        assertEquals(me, db("request/$cust/driverId"))
        assertEquals(View.VISIBLE, rider.findViewById<View>(R.id.rider_customer_container).visibility)
        assertEquals("Pick St", rider.text(R.id.rider_customer_pickup))
        assertEquals("Cat Ray", rider.text(R.id.rider_customer_name))
        // The driver's share of the 20.0 fee is shown: 20 × 0.42 = 8.40.
        assertEquals("Fee: $8.40", rider.text(R.id.rider_customer_fee))
        rider.findViewById<View>(R.id.rider_customer_arrived_pickup).performClick()
        confirm()
        assertEquals(true, db("pickup_location/$cust/$me"))
    }

    @Test
    fun requestsStopADriverWhoIsNotReady() {
        // Each case pairs the dialog text with the change to the driver that causes it: no Stripe
        // account, not accepted, or a broken car.
        mapOf<String, User.() -> Unit>(
                "Please connect your Stripe account to receive customer's request" to { stripeAccountId = "" },
                "Your driver account should be accepted by Admin" to { accepted = false },
                "Please repair your car to receive customer's request" to { broken = true }).forEach { (message, change) ->
            setUp()
            home(driver().apply(change))
            request(cust, "Pick St")
            assertEquals(message, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        }
    }

    @Test
    fun navigateToPickupAndDestination() {
        val rider = inRide()
        rider.findViewById<View>(R.id.rider_googlemap_pickup).performClick()
        // The pickup button starts navigation to the pickup's coordinates, 51.1 and -0.11, in
        // driving mode.
        assertEquals("google.navigation:q=51.1,-0.11&mode=d", shadowOf(rider).nextStartedActivity.data.toString())
        rider.findViewById<View>(R.id.rider_googlemap).performClick()
        val navigation = shadowOf(rider).nextStartedActivity
        assertEquals("google.navigation:q=51.2,-0.12&mode=d", navigation.data.toString())
        // The destination goes to the delivery coordinates 51.2 and -0.12 and is aimed at the
        // Google Maps package.
        assertEquals("com.google.android.apps.maps", navigation.`package`)
    }

    @Test
    fun arrivedAtPickupAndDestinationThenComplete() {
        val rider = inRide()
        // Each button marks its stage true under its own table, keyed by customer and driver,
        // after its confirm dialog.
        for ((button, table) in listOf(R.id.rider_customer_arrived_pickup to "pickup_location",
                R.id.rider_customer_arrived_dest to "dest_location", R.id.rider_customer_complete to "arrived")) {
            rider.findViewById<View>(button).performClick()
            confirm()
            assertEquals(true, db("$table/$cust/$me"))
        }
    }

    @Test
    fun cancelRemovesTheJob() {
        val rider = inRide()
        rider.findViewById<View>(R.id.rider_customer_cancel).performClick()
        confirm()
        // Cancelling clears the request, both picked records and the driver's accept entry, and
        // hides the customer panel.
        for (path in listOf("request/$cust", "picked/$cust", "picked/$me", "accept/$me/$cust")) assertNull(path, db(path))
        assertEquals(View.GONE, rider.findViewById<View>(R.id.rider_customer_container).visibility)
    }

    @Test
    fun paymentReceivedShowsTheDriversShare() {
        home()
        FirebaseDatabase.getInstance().reference.child("paid/$me/amount").setValue(20.0)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The message shows the driver's share of the paid amount: 20.0 × 0.42 = 8.40.
        assertEquals("Paid to you : $ 8.40", dialog.text(R.id.dialog_alert_message))
        dialog.findViewById<View>(R.id.dialog_alert_done).performClick()
        idle()
        // Dismissing the dialog deletes the `paid` record, so the same payment is not announced
        // again.
        assertNull(db("paid/$me"))
    }

    @Test
    fun customerProfileAndMessageOpen() {
        val rider = inRide()
        rider.findViewById<View>(R.id.rider_customer_information).performClick()
        idle()
        var next = shadowOf(rider).nextStartedActivity
        assertEquals(CDetailProfileActivity::class.java.name, next.component!!.className)
        // The customer profile and the chat screen both receive the customer as a parcelable
        // `User`.
        assertEquals(cust, next.getParcelableExtra<User>(IntentExtra.USER_PROFILE)!!.userId)
        rider.findViewById<View>(R.id.rider_customer_message).performClick()
        idle()
        next = shadowOf(rider).nextStartedActivity
        assertEquals(ChatViewActivity::class.java.name, next.component!!.className)
        assertEquals(cust, next.getParcelableExtra<User>(IntentExtra.CHATVIEW_USER)!!.userId)
    }

    @Test
    fun profileTabShowsRatingHistoryAndRatings() {
        val rider = home(driver().apply { rate = 9f; rateCount = 2 })
        val ref = FirebaseDatabase.getInstance().reference
        ref.child("bookhistories/$me/b1").setValue(BookHistory().apply { customerId = cust; pickup = place("Pick St", 0.0, 0.0); cost = 12.5 })
        ref.child("rates/$me/$cust").setValue(Rate().apply { userId = cust; rateTitle = "Great"; rate = 5 })
        rider.findViewById<View>(R.id.rider_bottom_profile).performClick()
        idle()
        assertEquals("Rob Driver", rider.text(R.id.rprofile_name))
        // The rating bar shows the average: a total of 9 over 2 reviews gives 4.5.
        assertEquals(4.5f, rider.findViewById<MaterialRatingBar>(R.id.rprofile_ratingbar).rating)
        // The history row shows the cost as dollars with two decimals, so 12.5 becomes $12.50.
        assertEquals("$12.50", rows(rider.findViewById(R.id.rprofile_recyclerview)).single().text(R.id.book_listitem_cost))

        rider.findViewById<View>(R.id.rprofile_ratingbar_container).performClick()
        val ratings = next(rider, RatingDetailActivity::class.java)
        assertEquals("Great", rows(ratings.findViewById(R.id.ratingdetail_recyclerview)).single().text(R.id.rate_listitem_title))
    }

    @Test
    fun editProfileSavesNamePhotoCarAreaAndDocuments() {
        val rider = home()
        rider.findViewById<View>(R.id.rider_bottom_profile).performClick()
        idle()
        rider.findViewById<View>(R.id.rprofile_edit).performClick()
        val edit = next(rider, REditProfileActivity::class.java)
        edit.findViewById<EditText>(R.id.reditprofile_firstname).setText("Robert")
        edit.findViewById<View>(R.id.reditprofile_avatar).performClick()
        // The photo-source sheet's grid is found by searching the dialog's view tree.
        val sheet = grid(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The second grid item leads to a pick request, which is answered with a photo below.
        sheet.performItemClick(null, 1, sheet.adapter.getItemId(1))
        answer(edit, Intent().setData(photo("pick.jpg")))
        // The crop request is only peeked, because `answer` dequeues it later.
        val crop = shadowOf(edit).peekNextStartedActivityForResult().intent
        // The cropped image is written where the crop request expects it, so the screen finds a
        // real file when the crop result comes back.
        photo(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        answer(edit, Intent().putExtra(MediaStore.EXTRA_OUTPUT, crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)))
        edit.findViewById<View>(R.id.reditprofile_save).performClick()
        confirm()
        // Saving is asynchronous, so the test waits until the new first name reaches the database.
        TestSupport.idleUntil { db("users/$me/firstName") == "Robert" }
        // The avatar is uploaded under `avatars/<id>.jpg`, and the stored photo URL points to it.
        assertTrue(File(edit.cacheDir, "firebase-storage/avatars/$me.jpg").isFile)
        assertTrue((db("users/$me/photoUrl") as String).endsWith("avatars/$me.jpg"))

        edit.findViewById<View>(R.id.reditprofile_driverlicense).performClick()
        val proof = next(edit, ProofRegisterActivity::class.java)
        proof.findViewById<EditText>(R.id.proofregister_carmodel).setText("Civic")
        proof.findViewById<View>(R.id.proofregister_location).performClick()
        // The place picker's result is imitated with its extras: address, id and coordinates.
        answer(proof, Intent().putExtra(PlacePicker.EXTRA_PLACE_ADDRESS, "1 New Rd").putExtra(PlacePicker.EXTRA_PLACE_ID, "p2")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, 52.0).putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, -1.0))
        proof.findViewById<View>(R.id.proofregister_license_front).performClick()
        answer(proof, Intent().setData(photo("license.jpg")))
        proof.findViewById<View>(R.id.proofregister_submit).performClick()
        TestSupport.idleUntil { proof.isFinishing }
        assertEquals("Civic", db("users/$me/carModel"))
        assertEquals("1 New Rd", db("users/$me/userAddress"))
        // Submitting documents sets `accepted` back to false, so the driver has to be approved
        // again.
        assertEquals(false, db("users/$me/accepted"))
        assertTrue((db("users/$me/proofImages/license0") as String).endsWith("spotImages/$me/image0.jpg"))
        // Only the front of the license was replaced, so `license1` keeps its old URL.
        assertEquals("https://docs.example/1.jpg", db("users/$me/proofImages/license1"))
    }

    @Test
    fun failedDocumentUploadIsNotSavedAndAStoppedScreenStillFinishes() {
        home()
        val proof = Robolectric.buildActivity(ProofRegisterActivity::class.java).setup()
        val stored = File(proof.get().cacheDir, "firebase-storage/spotImages/$me/image0.jpg")
        // Storage refuses the upload while a file stands where the driver's folder goes.
        stored.parentFile!!.deleteRecursively()
        stored.parentFile!!.parentFile!!.mkdirs()
        stored.parentFile!!.writeText("")
        proof.get().findViewById<View>(R.id.proofregister_license_front).performClick()
        answer(proof.get(), Intent().setData(photo("license.jpg")))
        proof.get().findViewById<View>(R.id.proofregister_submit).performClick()
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "Uploading driver information failed. Please try again" }
        assertFalse(proof.get().isFinishing)
        // After a failed upload the screen stays open and the stored URL is unchanged.
        assertEquals("https://docs.example/0.jpg", db("users/$me/proofImages/license0"))

        // Sent again, the upload ends though the user leaves the screen while it runs.
        stored.parentFile!!.delete()
        proof.get().findViewById<View>(R.id.proofregister_submit).performClick()
        // The upload runs off the main thread, so the test polls for the written file and then
        // waits briefly before stopping the screen mid-task.
        while (!stored.isFile) Thread.sleep(20)
        Thread.sleep(200)
        proof.pause().stop()
        // The screen still finishes after it is paused and stopped, and the new URL is stored.
        TestSupport.idleUntil { proof.get().isFinishing }
        assertTrue((db("users/$me/proofImages/license0") as String).endsWith("spotImages/$me/image0.jpg"))
    }

    @Test
    fun editedReviewOfACustomerCountsOnceBesideAnotherReview() {
        home()
        val customer = User().apply { userId = cust; firstName = "Cat"; lastName = "Ray"; userType = UserType.USER_CUSTOMER
            // The customer starts with a single four-star review from this driver, filed under
            // `ratefour` by its review id.
            rate = 4f; rateCount = 1; ratefour = hashMapOf("r1" to me) }
        val ref = FirebaseDatabase.getInstance().reference
        ref.child("users/$cust").setValue(customer)
        ref.child("rates/$cust/$me").setValue(Rate().apply { userId = me; rateTitle = "Good trip"; rateContent = "Quiet and on time"; rate = 4; rateId = "r1" })
        val ratings = Robolectric.buildActivity(RatingDetailActivity::class.java, Intent().putExtra(IntentExtra.USER_PROFILE, customer)).setup().get()
        assertEquals(View.VISIBLE, ratings.findViewById<View>(R.id.ratingdetail_edit).visibility)
        ratings.findViewById<View>(R.id.ratingdetail_edit).performClick()
        val edit = next(ratings, EditReviewActivity::class.java)
        // Another driver's three stars are stored while the screen is open.
        ref.child("users/$cust").updateChildren(mapOf("rate" to 7.0, "rateCount" to 2, "ratethree/r2" to "other"))
        idle()
        edit.findViewById<View>(R.id.editreview_rate_three).performClick()
        edit.findViewById<View>(R.id.editreview_button_submit).performClick()
        idle()
        // The change is applied to the fresh totals: 7 − 4 + 3 = 6, and the count stays 2 because
        // an edited review is not counted twice.
        assertEquals(6.0, (db("users/$cust/rate") as Number).toDouble(), 1e-9)
        assertEquals(2L, (db("users/$cust/rateCount") as Number).toLong())
        assertNull(db("users/$cust/ratefour/r1"))
        // The review moves from `ratefour` to `ratethree` under its review id, beside the other
        // driver's entry.
        assertEquals(setOf("r2", db("rates/$cust/$me/rateId")), (db("users/$cust/ratethree") as Map<*, *>).keys)
    }

    @Test
    fun driverPublicProfileShowsDataAndReviews() {
        me = TestSupport.account("rider@oops.test", driver())
        FirebaseDatabase.getInstance().reference.child("rates/$me/$cust").setValue(Rate().apply { userId = cust; rateTitle = "Smooth ride"; rate = 4 })
        val profile = Robolectric.buildActivity(RDetailProfileActivity::class.java,
                Intent().putExtra(IntentExtra.USER_PROFILE, driver().apply { userId = me })).setup().get()
        idle()
        assertEquals("Rob Driver", profile.text(R.id.rdetailprofile_name))
        assertEquals("Prius", profile.text(R.id.rdetailprofile_carmodel))
        val review = rows(profile.findViewById(R.id.rdetailprofile_recyclerview)).single()
        assertEquals("Smooth ride", review.text(R.id.rate_listitem_title))
        // A review row shows the reviewer's full name, looked up from the reviewer's user id.
        assertEquals("Cat Ray", review.text(R.id.rate_listitem_name))
    }

    private fun place(name: String, lat: Double, lng: Double) = GooglePlace().apply { this.name = name; latitude = lat; longitude = lng }

    /**
     * A driver who passes every readiness check: accepted, with a Stripe account and a full set of
     * proof images.
     */
    private fun driver() = User().apply {
        firstName = "Rob"; lastName = "Driver"; userType = UserType.USER_RIDER; accepted = true; stripeAccountId = "acct_1"
        userAddress = "Home"; googlePlace = place("Home", 51.0, -0.1); carModel = "Prius"; carNumber = "AB12"
        proofImages = ProofImages().apply {
            license0 = "https://docs.example/0.jpg"; license1 = "https://docs.example/1.jpg"; vehicleregister0 = license0
            vehicleregister1 = license0; insurance0 = license0; insurance1 = license0; vehicle0 = license0; vehicle1 = license0
            vehicle2 = license0; vehicle3 = license0
        }
    }

    /**
     * A ride with a 20.0 fee, picking up at 51.1, -0.11 and delivering to 51.2, -0.12.
     */
    private fun ride(driverId: String) = Ride().apply {
        customerId = cust; this.driverId = driverId; fee = 20.0; instructions = "Ring twice"
        pickup = place("Pick St", 51.1, -0.11); delivery = place("Drop Rd", 51.2, -0.12)
    }

    /** A customer's request, sent to this driver as the customer's search does. */
    private fun request(customer: String, pickup: String) {
        val ref = FirebaseDatabase.getInstance().reference
        // The request is written with an empty driver id, as before any driver accepts it.
        ref.child("request/$customer").setValue(ride("").apply { customerId = customer; this.pickup = place(pickup, 51.1, -0.11) }.toRequestMap())
        // This entry puts the request in this driver's list.
        ref.child("accept/$me/$customer").setValue("request")
        idle()
    }

    /** Home with a ride the customer has confirmed (the picked records the customer's screen writes). */
    private fun inRide(): RiderActivity {
        // The ride records are written before the sign-in, so the home opens straight onto the
        // confirmed ride.
        me = TestSupport.account("rider@oops.test", driver())
        val ref = FirebaseDatabase.getInstance().reference
        ref.child("request/$cust").setValue(ride(me).toRequestMap())
        ref.child("picked/$cust").setValue(ride(me).toRequestMap())
        ref.child("picked/$me").setValue(ride(me).toRequestMap())
        return signIn()
    }

    /** Signs in and lets Welcome route to the driver's home. */
    private fun home(user: User = driver()): RiderActivity {
        me = TestSupport.account("rider@oops.test", user)
        return signIn()
    }

    private fun signIn(): RiderActivity {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("rider@oops.test", "secret1")
        idle()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        idle()
        // The home is built from the intent that Welcome started, and its controller is kept for
        // lifecycle tests.
        riderScreen = screen(welcome.get(), RiderActivity::class.java)
        welcome.pause().stop().destroy()
        idle()
        return riderScreen.get()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T = screen(from, type).get()

    /**
     * The started intent must be for `type`, or the test fails before the screen is built.
     */
    private fun <T : Activity> screen(from: Activity, type: Class<T>): ActivityController<T> {
        idle()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** A GPS fix, as the location service delivers it. */
    private fun fix(screen: Activity, lat: Double, lng: Double) {
        // The main looper's clock moves a second ahead before each fix, so consecutive fixes
        // arrive a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        // The fix goes through the shadow location manager, which delivers it to the registered
        // listeners.
        shadowOf(screen.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
    }

    /** Answers the screen's pending request for a result (picker, cropper) with [data]. */
    private fun answer(screen: Activity, data: Intent) {
        idle()
        // The pending request is dequeued and answered with RESULT_OK, then the looper is idled so
        // the screen handles it.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun photo(name: String): Uri {
        // A name that starts with "/" is used as an absolute path, such as a crop output; any
        // other name is put in the cache directory.
        val file = if (name.startsWith("/")) File(name) else File(RuntimeEnvironment.getApplication().cacheDir, name)
        // A blank 40 × 40 bitmap is saved as JPEG, so decoders and uploads have a real image to
        // read.
        file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun confirm() {
        // Presses yes on the latest alert and lets the posted work run.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        idle()
    }

    /**
     * The home's map tab is looked up through the platform fragment manager.
     */
    private fun homeFragment(rider: Activity) = rider.fragmentManager.findFragmentById(R.id.rider_fragment_container) as HomeFragment

    private fun requestRows() = rows(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_customer_recyclerview))

    /**
     * Fails if no row shows that pickup.
     */
    private fun row(rows: List<View>, pickup: String) = rows.first { it.text(R.id.request_listitem_pickup) == pickup }

    /** The rows of a list laid out on a full-size screen, with what they load filled in. */
    private fun rows(list: RecyclerView) = TestSupport.rows(list)

    /**
     * Depth-first search for the first GridView in the tree; it returns null if there is none.
     */
    private fun grid(view: View): GridView? = view as? GridView
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
}
