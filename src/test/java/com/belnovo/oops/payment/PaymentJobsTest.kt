/*
 * Drives the app's payment screens end to end under Robolectric and checks what they leave in the
 * Firebase database and on the payment server. Each test signs a user in through Welcome, follows
 * the started intents into the payment, card, bank, review or verification screen, and fills and
 * clicks views as a user would. It then idles the main looper until the asynchronous work settles.
 * Results are read back both from the database and, through the Stripe service interface, straight
 * from the server. `setUp` resets shared state before every test, and only the tip test lets
 * charges come back paid.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.TestSupport.idle
import com.belnovo.oops.TestSupport.idleUntil
import com.belnovo.oops.activities.customer.CEditReviewActivity
import com.belnovo.oops.activities.rider.EditReviewActivity
import com.belnovo.oops.activities.signin.SignupActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.RideStatus
import com.belnovo.oops.models.User
import com.belnovo.oops.stripe.StripeRetrofitFactory
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.stripe.android.PaymentSession
import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.PaymentMethodsActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StripeServer
import java.io.File

/** The payment jobs (issues 8 and 16): cards, paying and reviewing the driver, the driver's payouts. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {

    /**
     * A getter, so every read builds a new service from the factory; tests use it to seed
     * customers and accounts and to check the server's records without going through the app's
     * screens.
     */
    private val stripe get() = StripeRetrofitFactory.getInstance().create(StripeService::class.java)

    @Before
    fun setUp() {
        // Clears the accounts and database that the previous test left behind, so each test starts
        // from its own records.
        TestSupport.reset()
        // The alert flag is static and lives across tests, so it is reset here; otherwise a dialog
        // shown in an earlier test would carry over.
        AlertFactory.isShowed = false
        // Charges start out unpaid, so a test that pays has to opt in; the tip test relies on this
        // to see the refused attempt first.
        StripeServer.setChargesPay(false)
    }

    @Test
    fun customerAddsACardAtSignUp() {
        val me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER))
        home("cat@oops.test")
        val signup = open(SignupActivity::class.java, Intent())
        // Sign-up is not driven through its form; the method is called directly once the account
        // exists, and it creates the customer and then asks for a card.
        signup.createStripeCustomer() // the step email sign-up takes once the account exists
        // Customer creation is asynchronous, so the test waits until the server's customer id
        // reaches the database before reading the started intents.
        idleUntil { db("stripe_customers/$me/customer_id") != null }
        var started: Intent
        // Sign-up may start more than one screen for a result, so queued intents are drained until
        // the card screen's intent comes up; the loop fails if that screen is never started.
        do started = shadowOf(signup).nextStartedActivityForResult.intent while (started.component?.className != CardAddActivity::class.java.name)
        val card = open(CardAddActivity::class.java, started)
        // The save button is enabled only once the screen is ready, so the card is typed in after
        // that point.
        idleUntil { card.findViewById<View>(R.id.save_payment).isEnabled }
        val widget = card.findViewById<CardMultilineWidget>(R.id.card_multiline_widget)
        // The widget's first three children are filled in order with number, expiry and CVC.
        listOf("4242 4242 4242 4242", "12/40", "12").forEachIndexed { i, text -> (widget.getChildAt(i) as EditText).setText(text) }
        click(card, R.id.save_payment)
        // The two-digit CVC is rejected, so the first save leaves the screen open; only the
        // three-digit CVC below lets it finish.
        assertFalse(card.isFinishing)
        (widget.getChildAt(2) as EditText).setText("123")
        click(card, R.id.save_payment)
        idleUntil { card.isFinishing }
        // The card screen's result is handed back by hand, because Robolectric does not deliver
        // results between separately built activities.
        shadowOf(signup).receiveResult(started, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        idle()
        val customer = db("users/$me/stripeCustomId") as String
        assertEquals(customer, db("stripe_customers/$me/customer_id"))
        assertTrue(stripe.getSources("Bearer k", customer).execute().isSuccessful)
        assertTrue((db("users/$me/stripeSourceId") as String).startsWith("src_"))
        // The source id is stored twice, on the user and under the customer's token, and the two
        // must match.
        assertEquals(db("users/$me/stripeSourceId"), db("stripe_customers/$me/sourceIds/token"))
        assertEquals("4242" to "Visa", db("stripe_customers/$me/last4") to db("stripe_customers/$me/brand"))
    }

    @Test
    fun customerConnectsAPaymentAccountFromTheProfile() {
        val me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER))
        // The profile route waits for Stripe data to load before opening the payment screen.
        val info = customerPayment("cat@oops.test")
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.paymentinfo_connect).visibility)
        click(info, R.id.paymentinfo_connect)
        // The connect button hides itself once the customer exists on the server, so its
        // visibility marks the end of the request.
        idleUntil { info.findViewById<View>(R.id.paymentinfo_connect).visibility == View.GONE }
        assertEquals("Created a customer in payment server successfully", ShadowToast.getTextOfLatestToast())
        assertTrue((db("users/$me/stripeCustomId") as String).startsWith("cus_"))
        assertEquals(db("users/$me/stripeCustomId"), db("stripe_customers/$me/customer_id"))
    }

    @Test
    fun customerReplacesTheStoredCard() {
        // The customer is created on the server first and then linked from both the user and
        // `stripe_customers`, so the screen opens already connected.
        val customer = stripe.createStripeCustomer("Bearer k", "cat@oops.test", "cat").execute().body()!!.customId
        val me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER).apply { stripeCustomId = customer })
        FirebaseDatabase.getInstance().reference.child("stripe_customers/$me/customer_id").setValue(customer)
        // Two rounds replace the card: a Visa ending 4242, then a MasterCard ending 4444. Each
        // round must leave exactly one source on the server.
        for ((number, last4) in listOf("4242424242424242" to "4242", "5555555555554444" to "4444")) {
            val info = customerPayment("cat@oops.test")
            // In the second round the screen must first show the previous card's `...4242` before
            // editing starts, so the later wait proves the value changed.
            if (last4 == "4444") idleUntil { info.findViewById<TextView>(R.id.paymentinfo_payment_last4).text == "...4242" }
            click(info, R.id.paymentinfo_payment_edit)
            // The Stripe SDK's payment-method screen makes the new card a source.
            val request = shadowOf(info).nextStartedActivityForResult.intent
            val methods = open(PaymentMethodsActivity::class.java, request)
            // The SDK screen's form is reached by position: its first child holds the number,
            // expiry and CVC fields in order, and its second child submits.
            val form = methods.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            listOf(number, "12/40", "123").forEachIndexed { i, text -> ((form.getChildAt(0) as ViewGroup).getChildAt(i) as EditText).setText(text) }
            form.getChildAt(1).performClick()
            idleUntil { methods.isFinishing }
            val source = shadowOf(methods).resultIntent.getStringExtra(PaymentSession.EXTRA_SELECTED_PAYMENT)
            shadowOf(info).receiveResult(request, shadowOf(methods).resultCode, shadowOf(methods).resultIntent)
            idleUntil { info.findViewById<TextView>(R.id.paymentinfo_payment_last4).text == "...$last4" }
            click(info, R.id.paymentinfo_add)
            assertTrue(info.isFinishing)
            // The stored token, the user's source id and the server's only source must all equal
            // the id the SDK screen returned.
            assertEquals(source, db("stripe_customers/$me/sourceIds/token"))
            assertEquals(source, db("users/$me/stripeSourceId"))
            assertEquals(last4, db("stripe_customers/$me/last4"))
            // Only one source may remain after a replacement, so the old card must have been
            // detached from the customer.
            assertEquals(listOf(source), stripe.getSources("Bearer k", customer).execute().body()!!.stripeSourceResponseList.map { it.sourceId })
        }
        assertEquals("MasterCard", db("stripe_customers/$me/brand"))
    }

    @Test
    fun customerPaysDriverWithTipOnlyWhenTheChargeIsPaid() {
        // The driver gets a real payout account on the server, because the charge's transfer is
        // sent to it.
        val account = stripe.createStripeAccount("Bearer k", "US", "custom", "dan@oops.test").execute().body()!!.stripeAccountId
        val driver = TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_RIDER).apply { stripeAccountId = account })
        val customer = stripe.createStripeCustomer("Bearer k", "cat@oops.test", "cat").execute().body()!!.customId
        // The card source is created synchronously through the Stripe SDK, so the customer starts
        // the ride able to pay.
        val source = com.stripe.android.Stripe(RuntimeEnvironment.getApplication()).createSourceSynchronous(
                com.stripe.android.model.SourceParams.createCardParams(com.stripe.android.model.Card("4242424242424242", 12, 2040, "123")), "pk").id
        val me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER).apply { stripeCustomId = customer; stripeSourceId = source })
        val ride = Ride().apply { customerId = me; driverId = driver; fee = 16.49; instructions = "Ring twice"
            pickup = GooglePlace().apply { name = "Pier 1" }; delivery = GooglePlace().apply { name = "Castro St" } }
        // One multi-path update writes the request, the picked records for both sides and the
        // driver's status, so the home sees a ride in progress.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("request/$me" to ride, "picked/$me" to ride, "picked/$driver" to ride,
                "ridestatus/$driver" to RideStatus().apply { driverId = driver }))
        // The driver has arrived: the customer's home opens the payment screen.
        val home = home("cat@oops.test")
        idleUntil { home.findViewById<View>(R.id.customer_rider_arrived).isShown }
        home.findViewById<View>(R.id.customer_rider_arrived).performClick()
        idleUntil { shadowOf(home).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(PayServiceActivity::class.java.name, intent.component!!.className)

        // Charges are still unpaid here: the attempt must show the error dialog and write no
        // payment, no history and no cleanup of the request.
        pay(intent, "3.50")
        assertEquals("We detected an error. Help me review your answer and try again.", dialogText())
        assertNull(db("paid/$driver"))
        assertNull(db("bookhistories/$me"))
        assertTrue(db("request/$me") != null)

        StripeServer.setChargesPay(true)
        val pay = pay(intent, "3.50")
        // The total is fee plus tip: 16.49 + 3.50 = 19.99.
        assertTrue(dialogText(), dialogText().startsWith("The payment system has paid $19.99 successfully."))
        assertEquals(19.99, db("paid/$driver/amount"))
        assertEquals(19.99, ((db("bookhistories/$me") as Map<*, *>).values.single() as Map<*, *>)["cost"])
        // The driver's share, 16.49 * 0.42 + 3.50, to the cent.
        val transfer = (db("charges/$me") as Map<*, *>).values.map { (it as Map<*, *>)["transfer"] }.single { it != "" }
        val request = Request.Builder().url(System.getProperty("stripe.api.url") + "transfers/$transfer").header("Authorization", "Bearer k").build()
        // The amount in cents is read straight from the server: 16.49 × 0.42 = 6.9258, plus 3.50
        // gives 10.4258, which is 1043 cents.
        assertEquals(1043, JSONObject(OkHttpClient().newCall(request).execute().body()!!.string()).getInt("amount"))
        assertEquals(1, (db("bookhistories/$driver") as Map<*, *>).size)
        // Paying clears the request and both picked records; the elvis chain is null only if all
        // three are gone.
        assertNull(db("request/$me") ?: db("picked/$me") ?: db("picked/$driver"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        val review = shadowOf(pay).nextStartedActivity
        assertEquals(CEditReviewActivity::class.java.name, review.component!!.className)
        // The review screen receives the total in cents: 19.99 becomes 1999.
        assertEquals(1999, review.getIntExtra(IntentExtra.RIDE_COST, 0))
    }

    @Test
    fun customerReviewsDriverAndDriverEditsTheirReview() {
        val driver = TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_RIDER))
        val me = TestSupport.account("cat@oops.test", user("Cat", "Ray", UserType.USER_CUSTOMER))
        home("cat@oops.test")
        // The profile passed in is stale: it still says rate 5 over one review, while the database
        // is changed below.
        val review = open(CEditReviewActivity::class.java, Intent().putExtra(IntentExtra.USER_PROFILE, user("Dan", "Fox", UserType.USER_RIDER).apply { userId = driver; rate = 5f; rateCount = 1 }))
        // Another customer's 4-star review lands while this screen is open.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("users/$driver/rate" to 9.0, "users/$driver/rateCount" to 2, "users/$driver/ratefour/r0" to "eve"))
        review.findViewById<View>(R.id.ceditreview_rate_four).performClick()
        review.findViewById<EditText>(R.id.ceditreview_title).setText(" Smooth ride ")
        click(review, R.id.ceditreview_button_submit)
        assertEquals("Thank you for leaving a review", dialogText())
        // The total grows from the database's 9.0 rather than from the stale profile's 5: 9 + 4 =
        // 13 over 3 reviews. A total of 9 here would mean the stale value had been used.
        assertEquals(13.0, db("users/$driver/rate"))
        assertEquals(3L, db("users/$driver/rateCount"))
        // The four-star set gains this customer's id and keeps the other review's entry.
        assertEquals(setOf("eve", me), (db("users/$driver/ratefour") as Map<*, *>).values.toSet())
        // The title is trimmed before it is stored.
        assertEquals("Smooth ride", db("rates/$driver/$me/rateTitle"))

        // The driver edits the review they left for the customer.
        FirebaseAuth.getInstance().signOut()
        home("dan@oops.test")
        val old = Rate().apply { userId = driver; rate = 2; rateTitle = "Was late"; rateContent = "Kept me waiting" }
        // The old review is stored under the customer's node, keyed by the driver, as the edit
        // screen expects.
        FirebaseDatabase.getInstance().reference.child("rates/$me/$driver").setValue(old)
        val edit = open(EditReviewActivity::class.java, Intent().putExtra(IntentExtra.USER_PROFILE, user("Cat", "Ray", UserType.USER_CUSTOMER).apply { userId = me })
                .putExtra(IntentExtra.USER_RATE, old))
        assertEquals("Was late", edit.findViewById<EditText>(R.id.editreview_title).text.toString())
        edit.findViewById<View>(R.id.editreview_rate_five).performClick()
        edit.findViewById<EditText>(R.id.editreview_title).setText("On time after all")
        click(edit, R.id.editreview_button_submit)
        assertTrue(edit.isFinishing)
        assertEquals(5L, db("rates/$me/$driver/rate"))
        // Editing overwrites the same review instead of adding one, so the customer still has
        // exactly one review.
        assertEquals(1, (db("rates/$me") as Map<*, *>).size)
        // The new five stars are counted under `ratefive` with the driver's id.
        assertEquals(driver, (db("users/$me/ratefive") as Map<*, *>).values.single())
    }

    @Test
    fun driverGetsAPayoutAccount() {
        val me = TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_RIDER))
        val info = driverPayment("dan@oops.test")
        // The driver's screen creates the payout account on its own; the wait ends when the
        // in-memory user has an id.
        idleUntil { FirebaseManager.instance!!.ME.stripeAccountId.isNotEmpty() }
        val account = db("users/$me/stripeAccountId") as String
        assertEquals(account, FirebaseManager.instance!!.ME.stripeAccountId)
        // The add and verify buttons depend on that account, so both must be enabled once it
        // exists.
        assertTrue(info.findViewById<View>(R.id.paymentinfo_add).isEnabled && info.findViewById<View>(R.id.paymentinfo_verify).isEnabled)
        val stored = stripe.getAccount("Bearer k", account).execute().body()!!
        assertEquals("usd", stored.currency)
        // A new account starts in usd and cannot receive payouts until it is verified.
        assertFalse(stored.payoutsEnabled)
    }

    @Test
    fun driverAddsEditsAndRemovesABank() {
        TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_RIDER))
        val info = driverPayment("dan@oops.test")
        // The account id is read only after the add button is enabled, because the screen sets it
        // asynchronously.
        idleUntil { info.findViewById<View>(R.id.paymentinfo_add).isEnabled }
        val account = FirebaseManager.instance!!.ME.stripeAccountId
        val add = next(info, R.id.paymentinfo_add)
        add.findViewById<EditText>(R.id.addbank_holdername).setText("Dan Fox")
        click(add, R.id.actionbar_save)
        // Saving with only a holder name stops at the missing account number, and nothing reaches
        // the server.
        assertEquals("Please enter account number", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(banks(account).isEmpty())

        ShadowDialog.getLatestDialog().dismiss()
        add.findViewById<EditText>(R.id.addbank_number).setText("000123456789")
        add.findViewById<EditText>(R.id.addbank_routing_number).setText("110000000")
        click(add, R.id.addbank_country)
        // The first country in the list is picked; the holder type is left at its default, which
        // the server then stores as `individual`.
        choose(0)
        click(add, R.id.actionbar_save)
        idleUntil { add.isFinishing }
        assertEquals("individual", banks(account).single().accountHolderType)
        // The list refreshes from the add screen's result, which is delivered by hand.
        shadowOf(info).receiveResult(Intent(info, AddBankActivity::class.java), Activity.RESULT_OK, null)
        idleUntil { rows(info).size == 1 }
        assertEquals("6789", rows(info)[0].findViewById<TextView>(R.id.bank_last4).text)
        // A list request that the server refuses keeps the banks on screen.
        FirebaseManager.instance!!.ME.stripeAccountId = "acct_missing"
        (info as DriverPaymentInformationActivity).bindPaymentControls()
        // A cleared progress dialog marks the end of the list request.
        idleUntil { info.mProgressDialog == null }
        // A relayout makes the rows reflect the adapter's current data before they are read.
        info.findViewById<View>(R.id.paymentinfo_recyclerview).requestLayout()
        assertEquals("6789", rows(info).single().findViewById<TextView>(R.id.bank_last4).text)
        // The real id is put back so that the edit and delete below reach the bank.
        FirebaseManager.instance!!.ME.stripeAccountId = account

        // Edit: it becomes a company account with a new number.
        rows(info)[0].findViewById<View>(R.id.bank_info_container).performClick()
        val edit = open(EditBankActivity::class.java, shadowOf(info).nextStartedActivity)
        idleUntil { edit.findViewById<EditText>(R.id.editbank_holdername).text.isNotEmpty() }
        click(edit, R.id.editbank_holdertype)
        // The second holder-type choice makes it a company account.
        choose(1)
        edit.findViewById<EditText>(R.id.editbank_number).setText("000999991111")
        click(edit, R.id.actionbar_save)
        idleUntil { edit.isFinishing }
        banks(account).single().let { assertEquals("company" to "1111", it.accountHolderType to it.last4) }

        // Editing again keeps it a company account.
        val again = open(EditBankActivity::class.java, Intent().putExtra(IntentExtra.BANKACCOUNT_ID, banks(account).single().bankId))
        idleUntil { again.findViewById<EditText>(R.id.editbank_holdername).text.isNotEmpty() }
        // Reopening shows the stored `company` type as Business, so saving again without touching
        // the type keeps it.
        assertEquals("Business", again.findViewById<TextView>(R.id.editbank_holdertype).text)
        again.findViewById<EditText>(R.id.editbank_number).setText("000999992222")
        click(again, R.id.actionbar_save)
        idleUntil { again.isFinishing }
        assertEquals("company", banks(account).single().accountHolderType)

        shadowOf(info).receiveResult(Intent(info, EditBankActivity::class.java), Activity.RESULT_OK, null)
        // The wait needs one row showing the new last four 2222, because a refresh in progress can
        // still show the old number.
        idleUntil { rows(info).singleOrNull()?.findViewById<TextView>(R.id.bank_last4)?.text == "2222" }
        rows(info)[0].findViewById<View>(R.id.bank_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        // Confirming the delete removes the row from the list and the bank from the server.
        idleUntil { rows(info).isEmpty() }
        assertTrue(banks(account).isEmpty())
    }

    @Test
    fun driverVerifiesIdentityWithDocuments() {
        TestSupport.account("dan@oops.test", user("Dan", "Fox", UserType.USER_RIDER))
        val info = driverPayment("dan@oops.test")
        idleUntil { info.findViewById<View>(R.id.paymentinfo_verify).isEnabled }
        val account = FirebaseManager.instance!!.ME.stripeAccountId
        // Picking documents needs storage and camera access, so both are granted before the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        var verify = next(info, R.id.paymentinfo_verify)
        idle()
        // Each of the four document views is clicked in turn, and its pick request is answered
        // with a small file written to the cache.
        val docs = { screen: Activity -> listOf(R.id.verifyinfo_doc_front, R.id.verifyinfo_doc_back, R.id.verifyinfo_adddoc_front, R.id.verifyinfo_adddoc_back).forEachIndexed { i, id ->
            screen.findViewById<View>(id).performClick()
            val file = File(screen.cacheDir, "doc$i.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } }
        mapOf(R.id.verifyinfo_firstname to "Dan", R.id.verifyinfo_lastname to "Fox", R.id.verifyinfo_ssn to "1234", R.id.verifyinfo_address1 to "1 Main St",
                R.id.verifyinfo_postalcode to "94107", R.id.verifyinfo_city to "San Francisco", R.id.verifyinfo_country to "US")
                .forEach { (id, text) -> verify.findViewById<EditText>(id).setText(text) }
        docs(verify)
        (verify as VerifyInformationActivity).onDateSet(null, 1990, 2, 7)
        click(verify, R.id.actionbar_save)
        idleUntil { verify.isFinishing }
        val stored = stripe.getAccount("Bearer k", account).execute().body()!!
        assertEquals("Dan", stored.subAccountResponse.firstName)
        // No state field was sent, so the server still lists the address state among the needed
        // fields.
        assertTrue(stored.verification.needed.toString(), stored.verification.needed.contains("legal_entity.address.state"))

        verify = next(info, R.id.paymentinfo_verify)
        idleUntil { verify.findViewById<EditText>(R.id.verifyinfo_firstname).text.isNotEmpty() }
        val alert = verify.findViewById<TextView>(R.id.verifyinfo_alert)
        assertEquals(View.VISIBLE, alert.visibility)
        // Reopening pre-fills the stored data and lists what the server still needs, the bank
        // account first and then the server's own field names.
        assertEquals("You need to be verified : \n- Bank account\n- legal_entity.address.state", alert.text.toString())
        // Saving again without opening the date picker keeps the stored birthday.
        verify.findViewById<EditText>(R.id.verifyinfo_ssn).setText("1234")
        docs(verify)
        click(verify, R.id.actionbar_save)
        idleUntil { verify.isFinishing }
        // Saving again keeps the first birthday of 7 March 1990, stored as day 7, month 3, year
        // 1990.
        stripe.getAccount("Bearer k", account).execute().body()!!.subAccountResponse.birthdayResponse.let { assertEquals(listOf(7, 3, 1990), listOf(it.day, it.month, it.year)) }
    }

    /**
     * Every test user is created already accepted, so approval never blocks a flow unless a test
     * changes it.
     */
    private fun user(first: String, last: String, type: String) = User().apply { firstName = first; lastName = last; userType = type; accepted = true }

    /** Signs in and lets Welcome route to the user's home, which loads the user. */
    @Suppress("UNCHECKED_CAST")
    private fun home(email: String): Activity {
        // The sign-in is asynchronous, so the looper is idled before Welcome reads the current
        // user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        idle()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        idle()
        // Welcome is torn down before its started home screen is built, so only one screen stays
        // live.
        welcome.pause().stop().destroy()
        val intent = shadowOf(welcome.get()).nextStartedActivity
        // The home class is taken from the started intent, because Welcome picks the customer's or
        // the driver's home.
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The customer's payment screen, from the profile tab of the customer's home. */
    private fun customerPayment(email: String): Activity {
        val home = home(email)
        click(home, R.id.customer_bottom_profile)
        // The payment edit button needs the Stripe data to be loaded, so the test waits for that
        // before clicking.
        idleUntil { FirebaseManager.instance!!.isLoadedStripe }
        return next(home, R.id.cprofile_payment_edit)
    }

    /** The driver's payment screen, from the profile tab of the driver's home. */
    private fun driverPayment(email: String): Activity {
        val home = home(email)
        click(home, R.id.rider_bottom_profile)
        return next(home, R.id.rprofile_payment_edit)
    }

    /**
     * Each call builds a fresh payment screen from the same intent, so the failed attempt and the
     * paid one start alike.
     */
    private fun pay(intent: Intent, tip: String): Activity {
        val pay = open(PayServiceActivity::class.java, intent)
        pay.findViewById<EditText>(R.id.payservice_fee).setText(tip)
        click(pay, R.id.payservice_btn_confirm)
        assertEquals("Are you sure you want to pay?", dialogText())
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.dialog_alert_yes).performClick()
        // The wait ends when a new alert has replaced the confirm dialog, which is the success or
        // error message that the callers read.
        idleUntil { ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_message) != null }
        return pay
    }

    /** Picks an item of the single-choice dialog on screen and presses OK. */
    private fun choose(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).apply { listView.setItemChecked(position, true); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
    }

    /**
     * Banks are read straight from the server, so the checks do not depend on the screen's list.
     */
    private fun banks(account: String) = stripe.getBankAccounts("Bearer k", account).execute().body()!!.bankResponseArrayList

    private fun rows(screen: Activity) = TestSupport.rows(screen.findViewById(R.id.paymentinfo_recyclerview))

    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_alert_message).text.toString()

    /**
     * `setup` runs the screen through create, start, resume and visible before it is returned.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    private fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        // Each click is followed by idling, so any work the click posted runs before the test
        // reads the result.
        idle()
    }

    /** Clicks [id] and opens the screen that the click started. */
    @Suppress("UNCHECKED_CAST")
    private fun next(screen: Activity, id: Int): Activity {
        click(screen, id)
        // The intent is dequeued, so it cannot be read a second time.
        val intent = shadowOf(screen).nextStartedActivity
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }
}
