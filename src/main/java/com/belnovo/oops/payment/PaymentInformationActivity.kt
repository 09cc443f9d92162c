/*
 * Shows the user's saved Stripe card and lets them create a Stripe customer, pick a payment
 * method, and save the chosen card to Firebase. On create it wires the click handlers and loads
 * the first card source through StripeAPIClient once the container is attached. It then starts a
 * Stripe CustomerSession and PaymentSession keyed by the stored customer id. A chosen card arrives
 * either from the PaymentSession callback (through retrieveCustomer and retrieveCard) or from an
 * add-card result in onActivityResult; both paths fill customSource, update the card image and
 * last-four text, and mirror brand, last4 and source id into Firebase and FirebaseManager's
 * in-memory models. The add button writes customSource, including its client secret, and finishes,
 * but only once customSource is set.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.ImageResources
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.controller.ErrorDialogHandler
import com.belnovo.oops.controller.ProgressDialogController
import com.belnovo.oops.models.Card
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.stripe.EphemeralKeyProvider
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.FirebaseDatabase
import com.jakewharton.rxbinding.view.RxView
import com.stripe.android.CustomerSession
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.model.Customer
import com.stripe.android.model.Source
import com.stripe.android.model.SourceCardData
import com.belbezo.android.ProgressHUD

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.subscriptions.CompositeSubscription

/**
 * One onClick handles the back, connect, edit and add controls by switching on the view id.
 */
class PaymentInformationActivity : AppCompatActivity(), View.OnClickListener {

    internal var mProgressDialogController: ProgressDialogController? = null
    internal var mErrorDialogHandler: ErrorDialogHandler? = null
    /**
     * Holds the subscription to the container's attach events that triggers loadCard.
     */
    internal var mCompositeSubscription: CompositeSubscription? = null
    var tvAlert: TextView? = null
    var btnConnect: Button? = null
    var btnChangePayment: Button? = null
    /**
     * Created in onCreate; it receives result data in onActivityResult and is torn down in
     * onDestroy.
     */
    var paymentSession: PaymentSession? = null

    /**
     * At most one HUD is kept: showProgressHUD dismisses any existing one before creating a new
     * one, and hideProgressHUD clears the reference.
     */
    var mProgressDialog: ProgressHUD? = null

    /**
     * ivCard and tvLast4 are written by loadCard, retrieveCard and onActivityResult, so the last
     * of these to run decides what is shown.
     */
    private var ivCard: ImageView? = null
    private var tvLast4: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_information)

        val ivBack = findViewById<View>(R.id.paymentinfo_back)
        ivBack.setOnClickListener(this)

        btnChangePayment = findViewById(R.id.paymentinfo_add)
        btnChangePayment?.setOnClickListener(this)

        val ivPaymentEdit = findViewById<View>(R.id.paymentinfo_payment_edit)
        ivPaymentEdit.setOnClickListener(this)

        tvAlert = findViewById(R.id.paymentinfo_alert)
        btnConnect = findViewById(R.id.paymentinfo_connect)
        btnConnect?.setOnClickListener(this)

        ivCard = findViewById<View>(R.id.paymentinfo_payment_mcv) as ImageView
        tvLast4 = findViewById<View>(R.id.paymentinfo_payment_last4) as TextView

        mCompositeSubscription = CompositeSubscription()
        mProgressDialogController = ProgressDialogController(supportFragmentManager)
        mErrorDialogHandler = ErrorDialogHandler(supportFragmentManager)
        // Load the saved card once the container is attached
        mCompositeSubscription?.add(RxView.attaches(findViewById(R.id.paymentinfo_container)).subscribe { loadCard() })

        //////////// Stripe ///////////////////

        val customerID: String? =FirebaseManager.instance?.ME?.stripeCustomId

        // The customer id may be null or empty if the user has not connected yet; it is passed to
        // EphemeralKeyProvider as it is.
        Log.e("PaymentInformation","customerID ")

        // Only logs the string responses the ephemeral key provider reports.
        val listener: EphemeralKeyProvider.ProgressListener = object : EphemeralKeyProvider.ProgressListener {
            override fun onStringResponse(string: String?) {
                Log.e("PaymentInformation",string)
            }
        }
        // The CustomerSession must be initialized before the PaymentSession is built and before
        // retrieveCustomer calls CustomerSession.getInstance().
        CustomerSession.initCustomerSession(EphemeralKeyProvider(customerID,listener))
        paymentSession = PaymentSession(this)

        // The communicating and error callbacks are empty, so session errors leave the screen
        // unchanged.
        paymentSession?.init(object : PaymentSession.PaymentSessionListener {
            override fun onCommunicatingStateChanged(isCommunicating: Boolean) {

            }

            override fun onError(errorCode: Int, errorMessage: String?) {

            }

            // Each data change triggers a fresh customer fetch; the selected id is only logged,
            // and the card shown comes from the customer's default source rather than from
            // selectedPaymentMethodId.
            override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
                val tokenId = data.selectedPaymentMethodId
                Log.e("Payment", "method Id - " + if (tokenId != null) tokenId else "")
                retrieveCustomer()
            }

        }, PaymentSessionConfig.Builder().build())
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on every resume makes the connect controls reflect a customer id that may have
        // been set while the screen was hidden.
        bindPaymentControls()
    }

    override fun onDestroy() {
        // Passes the end of the activity's life to the PaymentSession before the activity's own
        // teardown.
        if (paymentSession != null) {
            paymentSession?.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * A null or empty customer id, e.g. "", shows the connect button and alert; any non-empty id
     * hides both.
     */
    fun bindPaymentControls() {

        val userStripeId: String? =FirebaseManager.instance?.ME?.stripeCustomId

        if (TextUtils.isEmpty(userStripeId)) {
            btnConnect?.visibility = View.VISIBLE
            tvAlert?.visibility = View.VISIBLE
        } else {
            tvAlert?.visibility = View.GONE
            btnConnect?.visibility = View.GONE
        }
    }

    /**
     * Shows the HUD, requests the sources for the user's customer id and hides the HUD on both
     * success and failure. Only the first source in the list is displayed; an unsuccessful
     * response, null body or empty list leaves the views as they were.
     */
    private fun loadCard() {

        showProgressHUD("")

        val userStripeId: String? =FirebaseManager.instance?.ME?.stripeCustomId

        StripeAPIClient.getSources(userStripeId,object : Callback<StripeService.StripeResponse>{
            override fun onResponse(call: Call<StripeService.StripeResponse>?, response: Response<StripeService.StripeResponse>?) {
                hideProgressHUD()

                val card = Card()
                if(response!=null && response.isSuccessful==true){

                    // The list is checked for null before its size is read, so the size comparison
                    // is reached only with a non-null list.
                    if(response!=null && response.body()!=null && response.body()?.stripeSourceResponseList!=null && response.body()?.stripeSourceResponseList?.size!! >0){
                        val stripeSourceResponse = response.body()?.stripeSourceResponseList!!.get(0)

                        card.brand = stripeSourceResponse.card.brand

                        card.last4 = stripeSourceResponse.card.last4

                        val resId = ImageResources.TEMPLATE_RESOURCE_MAP[stripeSourceResponse.card.brand]!!

                        ivCard!!.setImageResource(resId)
                        // The last four digits are shown after an ellipsis, e.g. last4 "4242"
                        // becomes "...4242".
                        tvLast4!!.text = "..." + stripeSourceResponse.card.last4
                    }
                }
            }

            override fun onFailure(call: Call<StripeService.StripeResponse>?, t: Throwable?) {
                hideProgressHUD()
            }

        })
    }

    /**
     * Null until a card comes from the payment session or the add-card result; the add button
     * refuses to save while it is null.
     */
    private var customSource: CustomSource? = null


    /**
     * Ignores a null source and any source whose type is not "card". For a card it updates the
     * views, writes brand and last4 under the user's stripe node and the source id under the user
     * record, and mirrors them in FirebaseManager; the client secret is kept only in customSource
     * and written to Firebase only when add is tapped.
     */
    private fun retrieveCard(source: Source?) {
        if (source != null) {
            if ("card" == source.type) {
                // For a source of type card, the type model is read as SourceCardData to reach
                // brand, funding and last four.
                val selectedSourceCardData = source.sourceTypeModel as SourceCardData
                Log.e("Payment", selectedSourceCardData.brand + ", " + selectedSourceCardData.funding + ", "
                        + selectedSourceCardData.dynamicLast4)
                val resId = ImageResources.TEMPLATE_RESOURCE_MAP[selectedSourceCardData.brand]!!
                ivCard!!.setImageResource(resId)
                tvLast4!!.text = "..." + selectedSourceCardData.last4!!

                customSource = CustomSource()
                customSource!!.sourceId = source.id
                customSource!!.secretId = source.clientSecret
                customSource!!.last4 = selectedSourceCardData.last4
                customSource!!.brand = selectedSourceCardData.brand

                val db = FirebaseDatabase.getInstance()
                // The path is TBL_STRIPE, then the user id, then "brand"; last4 below follows the
                // same layout.
                val brandReference = db.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.getMyUserId() + "/" + "brand")
                brandReference.setValue(customSource!!.brand)

                val last4Reference = db.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.getMyUserId() + "/" + "last4")
                last4Reference.setValue(customSource!!.last4)

                //sourceId
                val userModelReference = db.reference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPESOURCEID)
                userModelReference.setValue(source.id)

                FirebaseManager.instance?.stripeModel?.brand = customSource!!.brand
                FirebaseManager.instance?.stripeModel?.last4 = customSource!!.last4
                // Updates the in-memory user so other screens see the new source id without a
                // reload.
                FirebaseManager.instance?.ME?.stripeSourceId = source.id
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.paymentinfo_back -> onBackPressed()
            R.id.paymentinfo_connect -> {
                connectStripeCustomer()
            }
            R.id.paymentinfo_payment_edit -> {
                if (paymentSession != null) {
                    paymentSession!!.presentPaymentMethodSelection()
                }
            }
            R.id.paymentinfo_add -> {
                // Without a chosen card the add button only shows a warning and returns, keeping
                // the screen open.
                if (customSource == null) {
                    AlertFactory.showAlert(this, "Warning", "Please add your card", "Ok", "", object : AlertFactoryClickListener {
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
                    return
                }

                val db = FirebaseDatabase.getInstance()

                // Source id and secret are stored under the fixed child key "token", so each save
                // replaces the previous entry instead of adding one.
                val sourceIdReference = db.reference.child(StripeModel.TABLE_NAME+"/" + FirebaseManager.instance?.getMyUserId() + "/sourceIds/token")
                sourceIdReference.setValue(customSource!!.sourceId)

                val secretReference = db.reference.child(StripeModel.TABLE_NAME+"/" + FirebaseManager.instance?.getMyUserId() + "/secrets/token")
                secretReference.setValue(customSource!!.secretId)

                val last4Reference = db.reference.child(StripeModel.TABLE_NAME+"/" + FirebaseManager.instance?.getMyUserId() + "/last4")
                last4Reference.setValue(customSource!!.last4)

                val brandReference = db.reference.child(StripeModel.TABLE_NAME+"/" + FirebaseManager.instance?.getMyUserId() + "/brand")
                brandReference.setValue(customSource!!.brand)

                //sourceId
                val userModelReference = db.reference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPESOURCEID)
                userModelReference.setValue(customSource!!.sourceId)


                // The in-memory maps use the same "token" key as the Firebase paths above so both
                // stay in step.
                FirebaseManager.instance?.stripeModel?.sourceIds?.put("token", customSource!!.sourceId)
                FirebaseManager.instance?.stripeModel?.secrets?.put("token", customSource!!.secretId)

                FirebaseManager.instance?.stripeModel?.last4 = customSource!!.last4
                FirebaseManager.instance?.stripeModel?.brand = customSource!!.brand
                FirebaseManager.instance?.ME?.stripeSourceId = customSource!!.sourceId

                // The Firebase setValue calls are asynchronous and are not awaited before the
                // activity closes.
                finish()
            }
        }
    }

    /**
     * Any non-null result is first handed to the PaymentSession, which acts on its own request
     * codes; the add-card check below runs on the same result independently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            if (paymentSession != null) {
                paymentSession!!.handlePaymentData(requestCode, resultCode, data)
            }
        }

        // Only a successful add-card result with data is handled; a cancelled or empty result
        // leaves customSource unchanged.
        if (requestCode == REQUEST_CODE_ADDCARD && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras

            if (extras != null) {
                // If the extra is absent, getParcelable returns null, which clears customSource
                // and makes the add button show its warning again.
                customSource = extras.getParcelable(IntentExtra.CARD_ITEM)
                if(customSource!=null){

                    val resId = ImageResources.TEMPLATE_RESOURCE_MAP[customSource!!.brand]!!
                    ivCard!!.setImageResource(resId)
                    tvLast4!!.text = "..." + customSource!!.last4

                    val db = FirebaseDatabase.getInstance()
                    val brandReference = db.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.getMyUserId() + "/" + "brand")
                    brandReference.setValue(customSource!!.brand)

                    val last4Reference = db.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.getMyUserId() + "/" + "last4")
                    last4Reference.setValue(customSource!!.last4)

                    //sourceId
                    val userModelReference = db.reference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPESOURCEID)
                    userModelReference.setValue(customSource!!.sourceId)

                    FirebaseManager.instance?.ME?.stripeSourceId = customSource!!.sourceId

                    FirebaseManager.instance?.stripeModel?.brand = customSource!!.brand
                    FirebaseManager.instance?.stripeModel?.last4 = customSource!!.last4
                }
            }
        }
    }

    /**
     * Creates a customer for the user's email. On success the returned id, or "" for a missing
     * body, replaces the in-memory customer id; only a non-empty id hides the connect controls and
     * is written under the user's stripe node as customer_id and under the user record.
     */
    fun connectStripeCustomer(){
        showProgressHUD("")

        val userEmail =FirebaseManager.instance?.ME?.userEmail

        StripeAPIClient.createCustomer(userEmail, "create customer", object: Callback<StripeService.CustomResponse> {
            override fun onResponse(call: Call<StripeService.CustomResponse>?, response: Response<StripeService.CustomResponse>?) {
                hideProgressHUD()
                // An unsuccessful HTTP response only hides the HUD; the warning alert is shown
                // only on a network-level failure.
                if(response!=null && response.isSuccessful){
                    FirebaseManager.instance?.ME?.stripeCustomId = response.body()?.customId ?: ""

                    if (!FirebaseManager.instance?.ME?.stripeCustomId.isNullOrEmpty()) {
                        btnConnect?.visibility = View.GONE
                        tvAlert?.visibility = View.GONE

                        val db = FirebaseDatabase.getInstance()
                        val stripeCustomerReference = db.reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.getMyUserId() + "/" + "customer_id")
                        stripeCustomerReference.setValue(FirebaseManager.instance?.ME?.stripeCustomId)

                        val userModelReference = db.reference.child(DBInfo.TBL_USER + "/" + FirebaseManager.instance?.getMyUserId() + "/" + DBInfo.USER_STRIPECUSTOMID)
                        userModelReference.setValue(FirebaseManager.instance?.ME?.stripeCustomId)


                        Toast.makeText(applicationContext,"Created a customer in payment server successfully", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<StripeService.CustomResponse>?, t: Throwable?) {
                hideProgressHUD()
                AlertFactory.showAlert(this@PaymentInformationActivity,"Warning","Failed to create customer. Please try agian or contact support team")
            }

        })
    }

    /**
     * Fetches the current customer through the CustomerSession set up in onCreate and shows its
     * default source; a customer with no default source, or a retrieval error, changes nothing.
     */
    fun retrieveCustomer() {
        CustomerSession.getInstance().retrieveCurrentCustomer(object : CustomerSession.CustomerRetrievalListener {
            override fun onError(errorCode: Int, errorMessage: String?) {

            }

            override fun onCustomerRetrieved(customer: Customer) {
                val paymentId = customer.defaultSource
                if (!TextUtils.isEmpty(paymentId)) {
                    val source = customer.getSourceById(paymentId)
                    // retrieveCard accepts a null result and then does nothing.
                    retrieveCard(source?.asSource())
                }
            }

        })
    }

    /**
     * The HUD is created with the given message and shown straight away; callers pass an empty
     * message.
     */
    private fun showProgressHUD(message: String)
    {
        mProgressDialog?.dismiss()

        mProgressDialog = ProgressHUD.show(this, message, true)
        mProgressDialog!!.show()
    }

    private fun hideProgressHUD()
    {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    companion object {

        /**
         * Request code that onActivityResult matches to recognize the add-card result.
         */
        val REQUEST_CODE_ADDCARD = 8091
    }

}
