/*
 * Takes payment for a finished ride and records it. The ride and the worker arrive in the
 * launching intent. Confirming a tip sends a charge request over Retrofit. A successful reply
 * leads to one read of the matching charge record in Firebase. When that record shows success, the
 * screen writes the paid amount and a booking history entry for both users and clears the ride
 * request nodes. It then offers a review screen. The activity result tells the caller whether
 * payment went through (RESULT_OK) or was abandoned (RESULT_CANCELED).
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.activities.customer.CEditReviewActivity
import com.belnovo.oops.constants.Constant
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.ImageResources
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.models.Charge
import com.belnovo.oops.models.GooglePlace
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User
import com.belnovo.oops.module.RetrofitFactory
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.roundToInt

/**
 * The activity is its own click handler for the back, confirm and edit-payment views. All payment
 * state lives in fields that are filled step by step: attemptPurchase sets tip, totalPrice and
 * driverPrice, and later completeCharge reads them, so the order of those calls matters.
 */
class PayServiceActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the charge record reference so onDestroy can detach chargeListener if the activity
     * closes before the read returns; it stays null until a charge request succeeds.
     */
    var query: Query? = null

    /**
     * Registered for a single value event on the charge record, so it fires at most once per
     * purchase attempt.
     */
    private val chargeListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // An empty snapshot is ignored, so the HUD is not hidden and completeCharge is not
            // reached when no record exists at the key yet.
            if (dataSnapshot.exists()) {
                hideProgressHUD()
                charge = dataSnapshot.getValue(Charge::class.java)
                completeCharge()
            }
        }
        override fun onCancelled(databaseError: DatabaseError) {
            hideProgressHUD()
            AlertFactory.showAlert(this@PayServiceActivity, "Warning", "Server connection failed")
        }
    }

    var mProgressDialog: ProgressHUD? = null

    private var selectedUser: User? = null
    private var selectedRide: Ride? = null

    private var vConfirm: View? = null
    private var ivCard: ImageView? = null
    private var tvLast4: TextView? = null

    private var editTip: EditText? = null
    private var stripeModel: StripeModel? = null
    private var charge: Charge? = null
    /**
     * Tip in dollars, parsed from the tip field when confirm is pressed; 0.0 when the field is
     * empty.
     */
    private var tip: Double = 0.0

    /**
     * Charge amount in cents, the ride fee plus tip. Example: fee 12.5 and tip 2.0 give 1450, and
     * later writes divide by 100.0 to record 14.5.
     */
    private var totalPrice: Int = 0
    /**
     * Cents routed to the worker's account: the fee scaled by Constant.DRIVER_RATIO plus the whole
     * tip, rounded like totalPrice.
     */
    private var driverPrice: Int = 0

    /**
     * Reads the user and ride parcels from the intent extras and wires the views; the fare shown
     * comes from the ride fee, with 0.0 when the ride has no value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payservice)
        if (intent != null) {
            val bundle: Bundle? = intent.extras
            if (bundle != null) {
                selectedUser = bundle.getParcelable(IntentExtra.USER_PROFILE)
                selectedRide = bundle.getParcelable(IntentExtra.RIDE_ITEM)
            }
        }
        // Both parcels are required for pricing and for the worker's payment account; without
        // either, the user is told and the activity finishes.
        if (selectedUser == null || selectedRide == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
        }

        val ivBack: ImageView = findViewById<View>(R.id.payservice_back) as ImageView
        ivBack.setOnClickListener(this)
        vConfirm = findViewById<View>(R.id.payservice_btn_confirm)
        vConfirm!!.setOnClickListener(this)

        val ivAddPayment = findViewById<View>(R.id.payservice_payment_edit) as ImageView
        ivAddPayment.setOnClickListener(this)
        tvLast4 = findViewById<View>(R.id.payservice_payment_last4) as TextView
        ivCard = findViewById<View>(R.id.payservice_payment_mcv) as ImageView

        val tvFrom = findViewById<View>(R.id.payservice_from) as TextView
        val tvAmount = findViewById<View>(R.id.payservice_amount) as TextView
        val tvTo = findViewById<View>(R.id.payservice_to) as TextView

        editTip = findViewById<View>(R.id.payservice_fee) as EditText
        // With arguments 5 and 2, the pattern below allows up to four digits before the point and
        // one after it.
        editTip?.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2)))

        tvAmount.text = Utils.format(selectedRide?.fee?:0.0)
        tvFrom.text = selectedRide?.pickup?.name
        tvTo.text = selectedRide?.delivery?.name
    }

    /**
     * Detaches the charge listener so a late Firebase reply does not call completeCharge on a
     * destroyed activity.
     */
    override fun onDestroy() {
        query?.removeEventListener(chargeListener)
        super.onDestroy()
    }

    /**
     * Rebinds the card view on every resume, so a card changed in PaymentInformationActivity shows
     * up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        bindData()
    }

    /**
     * Leaving without paying deletes the arrived, pickup and destination nodes stored under the
     * signed-in Firebase user's uid. It then reports RESULT_CANCELED to the caller.
     */
    override fun onBackPressed() {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DBInfo.TBL_ARRIVED + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
        ref.child(DBInfo.TBL_PICKUP + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
        ref.child(DBInfo.TBL_DEST + "/" + FirebaseAuth.getInstance().currentUser?.uid).removeValue()
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.payservice_back -> {
                onBackPressed()
            }
            R.id.payservice_btn_confirm -> {
                val tipStr: String? = editTip?.text?.toString()
                // An empty field means no tip; any other text is parsed as a double, and the input
                // filter limits what can be typed.
                tip = if (TextUtils.isEmpty(tipStr)) 0.0 else tipStr!!.toDouble()
                val msg = if (tip == 0.0) "Are you sure you want to pay without tip?" else "Are you sure you want to pay?"
                // Only the Yes button starts the charge; No and the done action just close the
                // prompt.
                AlertFactory.showAlertDone(this, "Payment", msg, "Yes", "No", object : AlertFactoryClickListener{

                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                        attemptPurchase()
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                    }

                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })
            }
            R.id.payservice_payment_edit -> {
                // The payment information screen opens only once FirebaseManager has finished
                // loading the Stripe data; before that the tap does nothing.
                if (FirebaseManager.instance!!.isLoadedStripe) {
                    val intent = Intent(this, PaymentInformationActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from the review screen ends this one with RESULT_OK, whatever the review's
        // own result, because the charge has already succeeded.
        if (requestCode == REVIEW_REQUEST) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Reached only from chargeListener after the charge record loads. Success requires a non-empty
     * transfer and a status of exactly "succeeded"; any other record takes the error dialog path,
     * which finishes with RESULT_CANCELED.
     */
    fun completeCharge() {
        if (charge != null) {
            if (!TextUtils.isEmpty(charge?.transfer) && !TextUtils.isEmpty(charge?.status) && TextUtils.equals(charge?.status, "succeeded")) {
                // Stores the paid total in dollars under the worker's node in the paid table.
                FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_PAID + "/" + selectedRide?.driverId + "/amount").setValue(totalPrice / 100.0)

                // need create book history
                val bookId = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_BOOKHISTORY).push().getKey()
                // The same history object, with a key pushed from the history table, is stored
                // under both parties, so each side sees one shared bookId.
                val bookHistory: BookHistory = BookHistory()
                bookHistory.bookId = bookId
                bookHistory.cost = totalPrice / 100.0
                // The customer id comes from the ride, then falls back to the signed-in user's id,
                // then to an empty string.
                bookHistory.customerId = selectedRide?.customerId ?: FirebaseManager.instance?.getMyUserId() ?: ""
                // The ride must carry a driverId here, or the non-null assertion throws.
                bookHistory.driverId = selectedRide?.driverId!!
                bookHistory.pickup = GooglePlace.copyData(selectedRide?.pickup)
                bookHistory.delivery = GooglePlace.copyData(selectedRide?.delivery)
                bookHistory.time = Utils.getServerLongTime()
                bookHistory.instructions = selectedRide?.instructions ?: ""

                // Both history paths go in one updateChildren call, so they are sent as a single
                // multi-path write.
                val childUpdates: MutableMap<String, Any> = HashMap()
                childUpdates["/" + DBInfo.TBL_BOOKHISTORY + "/" + FirebaseManager.instance?.getMyUserId() + "/" + bookId] = bookHistory
                bookHistory.cost = totalPrice / 100.0
                childUpdates["/" + DBInfo.TBL_BOOKHISTORY + "/" + selectedUser?.userId + "/" + bookId] = bookHistory
                FirebaseDatabase.getInstance().reference.updateChildren(childUpdates)

                // Clears the current user's request and picked nodes and the worker's picked node
                // now that the ride is paid.
                removeRideRequest()

                val message = "The payment system has paid $" + Utils.format(totalPrice / 100.0) + " successfully.\n" + "Would you like to submit feedback for your rider?"
                AlertFactory.showAlertDone(this, "Payment", message, "Yes", "No", object : AlertFactoryClickListener{
                    override fun onClickYes(dialog: AlertDialog) {
                        dialog.dismiss()
                        val intent = Intent(this@PayServiceActivity, CEditReviewActivity::class.java)
                        val bundle = Bundle()
                        bundle.putParcelable(IntentExtra.USER_PROFILE, selectedUser)
                        intent.putExtras(bundle)
                        // The review screen receives the total in cents, not dollars.
                        intent.putExtra(IntentExtra.RIDE_COST, totalPrice)
                        startActivityForResult(intent, REVIEW_REQUEST)
                    }
                    override fun onClickNo(dialog: AlertDialog) {
                        dialog.dismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                })

                return
            }
            AlertFactory.showAlertDone(this, "Payment", "We detected an error. Help me review your answer and try again.", "Ok", "", object : AlertFactoryClickListener{

                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }

                override fun onClickDone(dialog: AlertDialog) {
                    dialog.dismiss()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }

            })
        }
    }

    /**
     * All three deletions run without waiting for results or checking them; both user ids come
     * from FirebaseManager and the ride.
     */
    fun removeRideRequest() {
        val ref = FirebaseDatabase.getInstance().reference
        ref.child(DBInfo.TBL_REQUEST + "/" + FirebaseManager.instance?.getMyUserId()).removeValue()
        ref.child(DBInfo.TBL_PICKED + "/" + FirebaseManager.instance?.getMyUserId()).removeValue()
        ref.child(DBInfo.TBL_PICKED + "/" + selectedRide?.driverId).removeValue()
    }

    /**
     * Checks run in order, and any failure stops before a charge is attempted. The payer must have
     * a Stripe source id, then the worker must have a linked Stripe account.
     */
    fun attemptPurchase() {

        val myStripeSourceId: String? = FirebaseManager.instance?.ME?.stripeSourceId
        if (TextUtils.isEmpty(myStripeSourceId)) {
            AlertFactory.showAlert(this, "Warning", "Please add your payment")
        } else if (TextUtils.isEmpty(selectedUser!!.stripeAccountId)) {
            AlertFactory.showAlert(this, "Warning", "Worker has not linked the payment")
        } else {
            // The pushed key is generated on the client without writing anything. The same key
            // names the charge on the server and is later read back from the charges table under
            // the payer's id.
            val key: String? = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_CHARGES).push().key
            // Amounts go to the server in integer cents; roundToInt removes floating error, so
            // 12.5 + 2.0 becomes exactly 1450.
            totalPrice = ((selectedRide!!.fee + tip) * 100).roundToInt()
            driverPrice = ((selectedRide!!.fee * Constant.DRIVER_RATIO + tip) * 100).roundToInt()

            // The request carries the payer's source and customer ids, both user ids, USD, the
            // record key, and the destination account and amount.
            val params = HashMap<String, Any?>()
            params["amount"] = totalPrice
            params["source"] = FirebaseManager.instance?.ME?.stripeSourceId
            params["customer_id"] = FirebaseManager.instance?.ME?.stripeCustomId
            params["destUserID"] = selectedUser!!.userId
            params["sourceUserID"] = FirebaseManager.instance?.getMyUserId()
            params["currency"] = "usd"
            params["key"] = key
            params["destAccountId"] = selectedUser!!.stripeAccountId
            params["destAmount"] = driverPrice
            // The HUD blocks the screen while the request runs and is hidden on both failure and
            // response.
            showProgressHUD("")
            val service = RetrofitFactory.getChargeInstance().create(StripeService::class.java)
            val call = service.charges(params)
            call.enqueue(object : Callback<ResponseBody?> {
                override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                    hideProgressHUD()
                    val message = t?.message ?: "Failed to pay service. Please contact support team"
                    AlertFactory.showAlert(this@PayServiceActivity, "Warning", message)
                }

                override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>?) {
                    hideProgressHUD()
                    if (response != null && response.isSuccessful) {
                        // An HTTP success only means the request was accepted; the outcome is
                        // taken from the charge record the server writes at this key, read once by
                        // chargeListener.
                        query = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_CHARGES + "/" + FirebaseManager.instance?.getMyUserId() + "/" + key)
                        query?.addListenerForSingleValueEvent(chargeListener)
                    } else {
                        // When there is no response object, the generic support message is shown
                        // instead.
                        AlertFactory.showAlert(this@PayServiceActivity, "Warning", response?.errorBody()?.toString()?:"Failed to pay service. Please contact support team")
                    }
                }

            })
        }
    }

    /**
     * Fills the card icon and last four digits from the Stripe model cached in FirebaseManager.
     */
    fun bindData() {
        stripeModel = FirebaseManager.instance?.stripeModel
        // Card brands not in the resource map, or a missing model, give 0, which clears the image.
        val imgResId: Int = ImageResources.TEMPLATE_RESOURCE_MAP[stripeModel?.brand] ?: 0
        ivCard?.setImageResource(imgResId)
        tvLast4?.text = "...${stripeModel?.last4}"
    }

    /**
     * Dismisses any open HUD first, so repeated calls never leave two dialogs showing.
     */
    fun showProgressHUD(text: String) {
        if (mProgressDialog != null)
            mProgressDialog?.dismiss()
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog?.show()
    }

    /**
     * Nulling the field lets a later showProgressHUD start fresh and makes extra calls do nothing.
     */
    fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }

    // Restricts input to a limited number of digits before and after the decimal point
    inner class DecimalDigitsInputFilter(digitsBeforeZero: Int, digitsAfterZero: Int) : InputFilter {
        var mPattern: Pattern? = null

        /**
         * Only the field's current text, dest, is tested against the pattern. A match returns null
         * and keeps the typed source as is; no match returns "" and drops it.
         */
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            val matcher: Matcher? = mPattern?.matcher(dest)
            if (!matcher!!.matches())
                return ""
            return null
        }

        init {
            // The counts are reduced by one before being placed in the quantifiers, so the
            // constructor arguments are not the exact digit limits.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?")
        }
    }

    companion object {
        val TAG: String = PayServiceActivity::class.java.simpleName
        /**
         * Request code for the review screen, matched in onActivityResult; only this class can
         * change it.
         */
        var REVIEW_REQUEST = 2023
            private set
    }
}
