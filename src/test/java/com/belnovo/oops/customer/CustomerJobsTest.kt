/*
 * Robolectric tests for a signed-in customer's home: the map at the device position, the fare from
 * the place picker, sending a request to drivers, following an accepted ride, and profile, edit
 * and report screens. The ride moves through Firebase paths request/<customer>,
 * accept/<driver>/<customer> and picked/<id>. Tests write to these paths directly in place of the
 * driver's app. setUp resets TestSupport and creates the customer account whose uid is kept in me.
 * The helpers then build on each other: home signs in and follows Welcome's redirect, driverOnline
 * puts a driver in GeoFire, fillForm picks both places and waits for the fare, and accepted uses
 * these to carry a request up to a driver taking it.
 */
package com.belnovo.oops.customer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.TestSupport.idle
import com.belnovo.oops.TestSupport.idleUntil
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.ReportActivity
import com.belnovo.oops.activities.RideHistoryActivity
import com.belnovo.oops.activities.admin.ReportedListActivity
import com.belnovo.oops.activities.customer.CEditProfileActivity
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.activities.rider.RDetailProfileActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.User
import com.belnovo.oops.signin.Screens
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.WaitAlert
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The customer's jobs (issues 6 and 14), from the home Welcome routes a signed-in customer to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class CustomerJobsTest {
    /**
     * The uid of the customer account created in setUp, used to build every database path in these
     * tests.
     */
    lateinit var me: String

    @Before
    fun setUp() {
        TestSupport.reset()
        // These flags are static fields that outlive a single test. Clearing them keeps one test's
        // dialog state from carrying into the next.
        AlertFactory.isShowed = false
        WaitAlert.isShowed = false
        // The customer's home place is at 10.0, 20.0.
        me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER, 10.0, 20.0))
        // Location and storage permissions are granted up front so the map, position and photo
        // steps run without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @Test
    fun homeOpensOnTheMapAtMyPosition() {
        val home = home()
        assertTrue(home.findViewById<View>(R.id.customer_bottom_map).isSelected)
        val manager = home.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Simulates a GPS fix at 10.5, 20.5. The pick text shows it with six decimals,
        // customerstatus/<me> stores it, and the map camera centres on it.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.5; longitude = 20.5 })
        idleUntil { text(home, R.id.customer_pick_text) == "10.500000,20.500000" }
        assertEquals(mapOf("latitude" to 10.5, "longitude" to 20.5), db("customerstatus/$me"))
        assertEquals(10.5, map(home).cameraPosition.target.latitude, 1e-9)
        assertEquals(20.5, map(home).cameraPosition.target.longitude, 1e-9)
    }

    @Test
    fun placesGiveTheFareAndAWrongFieldIsRefused() {
        val home = home()
        choose(home, R.id.customer_pick_text, 10.0, 20.0)
        choose(home, R.id.customer_delivery_text, 10.0, 21.0)
        // 109506 m (359272 ft) and 9856 s: 2 + 2 + 68 * 1.8 + 164 * 0.6, times the total ratio
        idleUntil { text(home, R.id.customer_fee_edit) == String.format("%.2f", 224.8 * 2.38) }
        // Unlike fillForm, no instructions are typed here. The search is refused with the error
        // dialog, and no request record is written.
        Screens.click(home, R.id.customer_search_rider)
        assertEquals("We detected an error. Help me review your answer and try again.", Screens.dialogText())
        assertNull(db("request/$me"))
    }

    @Test
    fun aFailedFareRequestLeavesTheFareEmpty() {
        // The mock server answers the fare request with a 500. maps.api.url is pointed at it and
        // restored in finally, so later tests see the previous value.
        val maps = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        val url = System.getProperty("maps.api.url")
        System.setProperty("maps.api.url", maps.url("/").toString())
        try {
            val home = home()
            choose(home, R.id.customer_pick_text, 10.0, 20.0)
            choose(home, R.id.customer_delivery_text, 10.0, 21.0)
            // Waits until the wait dialog shown during the fare request has closed.
            idleUntil { !ShadowDialog.getLatestDialog().isShowing }
            assertEquals("", text(home, R.id.customer_fee_edit))
        } finally {
            System.setProperty("maps.api.url", url)
            maps.shutdown()
        }
    }

    @Test
    fun requestReachesADriverInRangeAndCancelStopsIt() {
        // This driver is at 10.1, 20.1, close to the pickup at 10.0, 20.0, so the request reaches
        // them.
        val dan = driverOnline(10.1, 20.1)
        val home = home()
        fillForm(home)
        // The tip field takes a lone point, which counts as no tip.
        Screens.type(home, R.id.customer_tip_edit, ".")
        Screens.click(home, R.id.customer_search_rider)
        // A request shows up for the driver as the string "request" under
        // accept/<driver>/<customer>.
        idleUntil { db("accept/$dan/$me") == "request" }
        assertEquals("Be quick", db("request/$me/instructions"))
        val wait = ShadowDialog.getLatestDialog()
        // Moves the main looper clock forward 2 seconds. The wait dialog's timer then reads
        // "2.0s".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("2.0s", wait.findViewById<TextView>(R.id.dialog_wait_time).text)
        // Cancelling from the wait dialog closes it and removes both the request and the driver's
        // accept record.
        wait.findViewById<View>(R.id.dialog_wait_cancel).performClick()
        idle()
        assertFalse(wait.isShowing)
        assertNull(db("request/$me"))
        assertNull(db("accept/$dan"))
    }

    @Test
    fun noDriverInRangeIsToldWhenTheWaitEnds() {
        // This driver is at 11.0, 21.0, far from the pickup, so the request never reaches them.
        val dan = driverOnline(11.0, 21.0)
        val home = home()
        fillForm(home)
        Screens.click(home, R.id.customer_search_rider)
        // Moves the main looper clock forward 121 seconds so the wait has run out and the
        // no-driver dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("No drivers near your current location", Screens.dialogText())
        assertNull(db("accept/$dan"))
        assertNull(db("request/$me"))
    }

    @Test
    fun acceptedDriverShowsOnThePanelWithProfileAndChat() {
        val dan = driverOnline(10.1, 20.1)
        val home = accepted(dan)
        // Accepting writes picked records both ways: under the driver with customerId and under
        // the customer with driverId.
        assertEquals(me, db("picked/$dan/customerId"))
        assertEquals(dan, db("picked/$me/driverId"))
        assertEquals(View.GONE, home.findViewById<View>(R.id.customer_request_container).visibility)
        assertEquals(listOf("Civic", "AB-123"), listOf(text(home, R.id.customer_rider_carmodel), text(home, R.id.customer_rider_carnumber)))
        // The rating is rate divided by rateCount: 9 / 2 = 4.5.
        assertEquals(4.5f, home.findViewById<MaterialRatingBar>(R.id.customer_rider_ratingbar).rating)
        Screens.click(home, R.id.customer_rider_info)
        assertEquals(dan, Screens.started(home, RDetailProfileActivity::class.java).getParcelableExtra<User>(IntentExtra.USER_PROFILE)!!.userId)
        Screens.click(home, R.id.customer_rider_message)
        assertEquals(dan, Screens.started(home, ChatViewActivity::class.java).getParcelableExtra<User>(IntentExtra.CHATVIEW_USER)!!.userId)
        // Arrived with the driver banned since: no payment screen opens, and the wait ends.
        FirebaseDatabase.getInstance().getReference("users/$dan/banned").setValue(true)
        Screens.click(home, R.id.customer_rider_arrived)
        // Once the driver is banned, the arrived button shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun homeReopenedDuringARideOpensTheDriverAndFollowsTheirCancel() {
        val dan = driverOnline(10.1, 20.1)
        val ride = Ride().apply { customerId = me; driverId = dan; fee = 10.0; instructions = "Be quick"
            pickup = GooglePlace().apply { name = "Mill St" }; delivery = GooglePlace().apply { name = "Dock Rd" } }
        // Seeds the request, both picked records and the driver's position in one multi-path
        // update before the home opens. This matches a customer reopening the app in the middle of
        // a ride.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("request/$me" to ride, "picked/$me" to ride, "picked/$dan" to ride,
                "ridestatus/$dan/latitude" to 10.1, "ridestatus/$dan/longitude" to 20.1))
        val home = home()
        idleUntil { text(home, R.id.customer_rider_name) == "Dan Lee" }
        Screens.click(home, R.id.customer_rider_info)
        assertEquals(dan, Screens.started(home, RDetailProfileActivity::class.java).getParcelableExtra<User>(IntentExtra.USER_PROFILE)!!.userId)
        // The customer looks at Messages while the driver moves, then comes back to the map.
        Screens.click(home, R.id.customer_bottom_messages)
        // The driver moves while the map tab is hidden. Going back to the map must still show the
        // same driver.
        GeoFire(FirebaseDatabase.getInstance().getReference("ridestatus")).setLocation(dan, GeoLocation(10.2, 20.2))
        idle()
        Screens.click(home, R.id.customer_bottom_map)
        assertEquals("Dan Lee", text(home, R.id.customer_rider_name))
        // The driver keeps moving and shows on the map.
        FirebaseDatabase.getInstance().getReference("ridestatus/$dan").updateChildren(mapOf("latitude" to 10.3, "longitude" to 20.3))
        idle()
        // A marker must appear at the driver's newest position, 10.3, 20.3.
        assertTrue(map(home).markers.any { it.position.latitude == 10.3 && it.position.longitude == 20.3 })
        // The driver cancels the job, as the driver's home does.
        FirebaseDatabase.getInstance().getReference("picked/$me").removeValue()
        FirebaseDatabase.getInstance().getReference("picked/$dan").removeValue()
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.customer_request_container).visibility)
    }

    @Test
    fun driversArrivalRecordsRaiseTheMatchingAlerts() {
        val dan = driverOnline(10.1, 20.1)
        accepted(dan)
        // mapOf keeps insertion order, so the three records are written one after another. Each
        // one is dismissed before the next, so dialogText reads the new alert.
        mapOf("pickup_location" to "YOUR DRIVER HAS ARRIVED AT PICK-UP", "dest_location" to "YOUR DRIVER HAS ARRIVED AT DESTINATION",
                "arrived" to "YOUR DRIVER HAS COMPLETED THE JOB").forEach { (record, alert) ->
            FirebaseDatabase.getInstance().getReference("$record/$me/$dan").setValue(true)
            idle()
            assertEquals(alert, Screens.dialogText())
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    @Test
    fun cancelTheJobRemovesTheRideRecords() {
        val dan = driverOnline(10.1, 20.1)
        val home = accepted(dan)
        // An accept record is seeded so the test can check that cancelling removes it too.
        FirebaseDatabase.getInstance().getReference("accept/$dan/$me").setValue("request")
        Screens.click(home, R.id.customer_rider_cancel)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        idle()
        // Each path is passed as the failure message, so a record left behind is named.
        listOf("request/$me", "picked/$me", "picked/$dan", "accept/$dan/$me").forEach { assertNull(it, db(it)) }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.customer_request_container).visibility)
    }

    @Test
    fun profileTabShowsMeAndMyRidesAndOpensOne() {
        val dan = driverOnline(10.1, 20.1)
        // The history is stored under the customer's id, so the customer's profile list shows this
        // one entry.
        FirebaseDatabase.getInstance().getReference("bookhistories/$me/b1").setValue(BookHistory().apply {
            bookId = "b1"; customerId = me; driverId = dan; cost = 12.5; instructions = "Be quick"
            pickup = GooglePlace().apply { name = "Mill St" }; delivery = GooglePlace().apply { name = "Dock Rd" } })
        val home = home()
        Screens.click(home, R.id.customer_bottom_profile)
        assertEquals("Cat Ray", text(home, R.id.cprofile_name))
        assertNotNull(home.findViewById<ImageView>(R.id.cprofile_avatar).drawable)
        val row = rows(home.findViewById(R.id.cprofile_recyclerview)).single()
        assertEquals(listOf("Dan Lee", "Mill St", "Dock Rd", "$12.50"), listOf(R.id.book_listitem_name, R.id.book_listitem_pickup, R.id.book_listitem_delivery,
                R.id.book_listitem_cost).map { row.findViewById<TextView>(it).text.toString() })
        row.findViewById<View>(R.id.book_listitem_container).performClick()
        val detail = Screens.started(home, RideHistoryActivity::class.java)
        // Opening the row passes the history item and, separately, the driver's id as the user id
        // extra.
        assertEquals("b1", detail.getParcelableExtra<BookHistory>(IntentExtra.BOOK_ITEM)!!.bookId)
        assertEquals(dan, detail.getStringExtra(IntentExtra.USER_ID_EXTRA))
    }

    @Test
    fun editProfileSavesNamePlaceAndPhotoButNotAnEmptyFirstName() {
        val home = home()
        Screens.click(home, R.id.customer_bottom_profile)
        Screens.click(home, R.id.cprofile_edit)
        val edit = Screens.follow(home, CEditProfileActivity::class.java)
        // A first name of only a space is refused with a dialog, and nothing is saved.
        Screens.type(edit, R.id.ceditprofile_firstname, " ")
        Screens.click(edit, R.id.ceditprofile_save)
        assertEquals("Please type your first name correctly.", Screens.dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        Screens.type(edit, R.id.ceditprofile_firstname, "Kat")
        choose(edit, R.id.ceditprofile_location, 10.2, 20.2)
        // The location field shows the picked place's address. The text "Place 10.2,20.2" comes
        // from choose.
        idleUntil { text(edit, R.id.ceditprofile_location) == "Place 10.2,20.2" }
        // The photo: picked from the gallery, then cropped.
        Screens.click(edit, R.id.ceditprofile_avatar)
        val sheet = ShadowDialog.getLatestDialog().findViewById<GridView>(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)
        // Finds the photo item by its id rather than by its position in the sheet.
        val photo = (0 until sheet.adapter.count).first { (sheet.adapter.getItem(it) as MenuItem).itemId == R.id.profile_menu_photo }
        sheet.performItemClick(null, photo, 0)
        // Writes a real JPEG so that the picked file can be decoded.
        val image = File(edit.cacheDir, "picked.jpg").apply { writeJpeg(this) }
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Accepting the gallery result starts a crop request. Its EXTRA_OUTPUT names the file the
        // cropped image is read from.
        val crop = shadowOf(edit).nextStartedActivityForResult.intent
        writeJpeg(File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)))
        Screens.click(edit, R.id.ceditprofile_save)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        // The user leaves the app while the photo uploads, before its listeners have run.
        while (!File(edit.cacheDir, "firebase-storage/avatars/$me.jpg").exists()) Thread.sleep(10)
        Thread.sleep(300)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(edit); callActivityOnStop(edit) }
        // The save must still complete and finish the screen after the activity has been stopped.
        idleUntil { edit.isFinishing }
        assertEquals(listOf("Kat", "Place 10.2,20.2"), listOf(db("users/$me/firstName"), db("users/$me/userAddress")))
        val avatar = File(Uri.parse(db("users/$me/photoUrl") as String).path!!)
        // photoUrl must point to a non-empty file ending in avatars/<me>.jpg.
        assertTrue(avatar.path, avatar.path.endsWith("avatars/$me.jpg") && avatar.length() > 0)
    }

    @Test
    fun reportTheDriverFromTheirProfileForTheAdmin() {
        val dan = driverOnline(10.1, 20.1)
        val home = accepted(dan)
        Screens.click(home, R.id.customer_rider_info)
        val profile = Screens.follow(home, RDetailProfileActivity::class.java)
        Screens.click(profile, R.id.rdetailprofile_report)
        val report = Screens.follow(profile, ReportActivity::class.java)
        Screens.type(report, R.id.report_content, "Drove too fast")
        Screens.click(report, R.id.report_send)
        assertTrue(report.isFinishing)
        assertEquals(mapOf("reporterID" to me, "reporterName" to "Cat Ray", "reporteeID" to dan, "reporteeName" to "Dan Lee",
                "content" to "Drove too fast", "type" to "profile"), (db("reports/$dan") as Map<*, *>).filterKeys { it != "time" })
        val list = Screens.open(ReportedListActivity::class.java)
        idle()
        // The admin list shows the one report that was just sent.
        assertEquals(1, list.findViewById<RecyclerView>(R.id.adminreport_recyclerview).adapter!!.itemCount)
    }

    private fun user(first: String, last: String, type: String, lat: Double, lng: Double) = User().apply {
        firstName = first; lastName = last; userType = type
        googlePlace = GooglePlace().apply { latitude = lat; longitude = lng; name = "Home" }
    }

    /** Signs the customer in and opens the home Welcome routes to. */
    private fun home(): CustomerActivity {
        // Signs in first and idles so Welcome finds a current user. Welcome is built and idled,
        // and then the activity it started is opened as the customer home, so these tests also
        // check Welcome's routing.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cat@oops.test", "secret1")
        idle()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle()
        val home = Screens.open(CustomerActivity::class.java, shadowOf(welcome).nextStartedActivity)
        idle()
        return home
    }

    /** A driver with a car and two reviews (4 and 5 stars), online at lat, lng in ridestatus. */
    private fun driverOnline(lat: Double, lng: Double): String {
        // rate is the total of the two reviews, 4 + 5 = 9, and rateCount is 2.
        val dan = TestSupport.account("dan@oops.test", user("Dan", "Lee", UserType.USER_RIDER, lat, lng).apply {
            carModel = "Civic"; carNumber = "AB-123"; rate = 9f; rateCount = 2; accepted = true })
        // Writes the driver's position to ridestatus through GeoFire, where the request search
        // looks for drivers.
        GeoFire(FirebaseDatabase.getInstance().getReference("ridestatus")).setLocation(dan, GeoLocation(lat, lng))
        idle()
        return dan
    }

    /** Pickup and destination from the place picker, then the instructions. */
    private fun fillForm(home: Activity) {
        choose(home, R.id.customer_pick_text, 10.0, 20.0)
        choose(home, R.id.customer_delivery_text, 10.0, 21.0)
        // Waits for the fare to be filled in before typing the instructions.
        idleUntil { text(home, R.id.customer_fee_edit).isNotEmpty() }
        Screens.type(home, R.id.customer_instructions, "Be quick")
    }

    /** A requested ride that [dan] accepts, as the driver's home writes it. */
    private fun accepted(dan: String): CustomerActivity {
        val home = home()
        fillForm(home)
        Screens.click(home, R.id.customer_search_rider)
        // Waits until the request has reached the driver's accept path, and only then writes
        // driverId.
        idleUntil { db("accept/$dan/$me") != null }
        FirebaseDatabase.getInstance().getReference("request/$me/driverId").setValue(dan)
        // Returns only once the driver panel shows the driver's name.
        idleUntil { text(home, R.id.customer_rider_name) == "Dan Lee" }
        return home
    }

    /** Answers the place picker that a tap on [id] opens with the place at lat, lng. */
    private fun choose(home: Activity, id: Int, lat: Double, lng: Double) {
        Screens.click(home, id)
        val picker = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.action)
        // The answer carries place id "p<lat>,<lng>" and address "Place <lat>,<lng>". For example,
        // 10.2, 20.2 gives "Place 10.2,20.2".
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "p$lat,$lng")
                .putExtra(PlacePicker.EXTRA_PLACE_ADDRESS, "Place $lat,$lng")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, lat).putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, lng))
        idle()
    }

    private fun writeJpeg(file: File) = file.outputStream().use {
        // A 40×40 bitmap compressed as a JPEG at quality 90.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

    /** The rows of a list once it is laid out. */
    private fun rows(list: RecyclerView) = TestSupport.rows(list)

    private fun map(home: Activity): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync delivers the map through a callback, so the map is read only after idling.
        // The !! fails if the callback has not run.
        home.findViewById<MapView>(R.id.customer_mapview).getMapAsync { map = it }
        idle()
        return map!!
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
}
