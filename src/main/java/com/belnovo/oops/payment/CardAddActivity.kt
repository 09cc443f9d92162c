/*
 * Lets the user enter a card, turns it into a Stripe card source and hands that source back to the
 * calling screen as an activity result. On creation it listens to the user's customer id in the
 * Firebase database, and the save button stays disabled until a non-empty id arrives. Tapping save
 * reads the card widget, creates the source on an IO thread and then, on the main thread, packs
 * the source id, client secret, last four digits and brand, plus the customer id, into the result
 * intent. The database listener and the Rx subscriptions are released in onDestroy.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.controller.ErrorDialogHandler
import com.belnovo.oops.controller.ProgressDialogController
import com.belnovo.oops.utils.FirebaseManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxbinding.view.RxView
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.Source
import com.stripe.android.model.SourceCardData
import com.stripe.android.model.SourceParams
import com.stripe.android.view.CardMultilineWidget
import com.belbezo.android.ProgressHUD

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class CardAddActivity : AppCompatActivity(), View.OnClickListener {

    var mProgressDialogController: ProgressDialogController? = null
    var mErrorDialogHandler: ErrorDialogHandler? = null
    var mCardMultilineWidget: CardMultilineWidget? = null
    /**
     * Holds the save-click subscription and each card-creation request, so that onDestroy can
     * cancel them all with one call.
     */
    var mCompositeSubscription: CompositeSubscription? = null


    var stripeQuery: Query? = null
    /**
     * Set by the database listener and sent back with the result as the customer id extra.
     */
    var customerId: String? = ""

    var btnCard: Button? = null
    var mProgressDialog: ProgressHUD? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_multiline)

        mCompositeSubscription = CompositeSubscription()
        mCardMultilineWidget = findViewById(R.id.card_multiline_widget) as CardMultilineWidget?
        mProgressDialogController = ProgressDialogController(supportFragmentManager)
        mErrorDialogHandler = ErrorDialogHandler(supportFragmentManager)

        // Each click runs saveCard. Because the subscription sits in the composite, it ends when
        // onDestroy unsubscribes.
        mCompositeSubscription?.add(RxView.clicks(findViewById(R.id.save_payment)).subscribe {
            saveCard()
        })


        val ivBack = findViewById(R.id.payment_back) as ImageView
        ivBack.setOnClickListener(this)

        // The save button stays disabled until the Stripe customer id has been loaded
        btnCard = findViewById(R.id.save_payment) as Button?
        btnCard?.setEnabled(false)
        // The path is the Stripe table, then the current user's id, then customer_id. A null user
        // id becomes the text "null" in the path.
        stripeQuery = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_STRIPE + "/" + FirebaseManager.instance?.ME?.userId + "/customer_id")
        // The listener fires once with the current value and again on each change, until onDestroy
        // removes it.
        stripeQuery?.addValueEventListener(stripeProfileListener)

        // The HUD stays up until the node has a value or the read is cancelled. If the node does
        // not exist, nothing hides it.
        showProgressHUD("")
    }


    override fun onDestroy() {
        // Removing the listener stops callbacks that would touch the views of a destroyed
        // activity.
        stripeQuery?.removeEventListener(stripeProfileListener)
        mCompositeSubscription?.unsubscribe()
        hideProgressHUD()
        super.onDestroy()
    }


    /******************************** Stripe API Calling **************************************/

    private fun saveCard() {
        val card = mCardMultilineWidget?.card
        // If the widget yields no card, the click does nothing.
        if (card != null) {
            val stripe = Stripe(this)
            val cardSourceParams = SourceParams.createCardParams(card)
            val sourceObservable: Observable<Source> = Observable
                    .fromCallable {
                        // The synchronous call blocks on the network, so it is wrapped in
                        // fromCallable and run on Schedulers.io.
                        stripe.createSourceSynchronous(cardSourceParams, PaymentConfiguration.getInstance().publishableKey)
                    }
            mCompositeSubscription?.add(sourceObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe{
                        // The dialog opens when the request starts and closes on unsubscribe,
                        // after either success or error.
                        mProgressDialogController?.setMessageResource(R.string.progressMessage)
                        mProgressDialogController?.startProgress()
                    }
                    .doOnUnsubscribe{
                        mProgressDialogController?.finishProgress()
                    }
                    .subscribe({ source ->
                        returnCard(source)
                    }, { throwable ->
                        mErrorDialogHandler?.showError(throwable.localizedMessage)
                    }))
        }
    }


    private fun returnCard(source: Source?) {
        // Only card sources produce a result. A null source or any other type leaves the screen
        // open without feedback.
        if (source != null && source.type == "card") {
            val cardData = source.sourceTypeModel as SourceCardData

            val customSource = CustomSource()
            customSource.sourceId = source.id
            customSource.secretId = source.clientSecret
            customSource.last4 = cardData.last4
            customSource.brand = cardData.brand

            val cardIntent = Intent()
            val bundleCard = Bundle()
            bundleCard.putParcelable(IntentExtra.CARD_ITEM, customSource)
            cardIntent.putExtras(bundleCard)
            cardIntent.putExtra(IntentExtra.CUSTOMER_ID, customerId)

            // The widget is cleared before the activity finishes, so the entered card details are
            // not left in its fields.
            mCardMultilineWidget?.clear()

            setResult(Activity.RESULT_OK, cardIntent)
            finish()
        }
    }


    /******************************** Click Listener  **************************************/

    override fun onClick(v: View) {
        when (v.id) {
            R.id.payment_back -> {
                // The cancelled result is set before leaving, so the caller can tell this exit
                // from a saved card.
                setResult(Activity.RESULT_CANCELED)
                onBackPressed()
            }
        }
    }


    /******************************** Database Listener **************************************/

    var stripeProfileListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // Any existing value hides the HUD, but only a non-empty id enables saving. For
                // example, an empty string leaves the button disabled.
                customerId = dataSnapshot.getValue(String::class.java)
                hideProgressHUD()
                if (!TextUtils.isEmpty(customerId)) {
                    btnCard?.setEnabled(true)
                }
            }
        }

        // When the read is cancelled, only the HUD is removed and the save button stays disabled.
        override fun onCancelled(databaseError: DatabaseError) {
            hideProgressHUD()
        }
    }


    /*************************   GUI Stuff *********************************/

    private fun showProgressHUD(text: String) {
        // Any earlier HUD is dismissed first, so at most one is shown and referenced at a time.
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }

        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog!!.show()
    }


    private fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
            mProgressDialog = null
        }
    }

}
