/*
 * Collects card details in a multiline card widget, turns them into a Stripe card source on a
 * background thread, and hands a parcelable summary of that source back to the calling activity.
 * Taps on the save button start the request through a shared CompositeSubscription. It is created
 * in onCreate and unsubscribed in onDestroy, so pending work is dropped along with the screen. A
 * progress dialog shows while the request runs. A failure shows an error dialog, a card source
 * ends the activity with RESULT_OK, and the back icon ends it with RESULT_CANCELED.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import com.belnovo.oops.R
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.controller.ErrorDialogHandler
import com.belnovo.oops.controller.ProgressDialogController
import com.jakewharton.rxbinding.view.RxView
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.Source
import com.stripe.android.model.SourceCardData
import com.stripe.android.model.SourceParams
import com.stripe.android.view.CardMultilineWidget
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class PaymentMultilineActivity : AppCompatActivity(), View.OnClickListener {
    var mCardMultilineWidget: CardMultilineWidget? = null

    var mProgressDialogController: ProgressDialogController? = null
    var mErrorDialogHandler: ErrorDialogHandler? = null
    var mCompositeSubscription: CompositeSubscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_multiline)

        mCompositeSubscription = CompositeSubscription()
        mCardMultilineWidget = findViewById(R.id.card_multiline_widget)
        mProgressDialogController = ProgressDialogController(supportFragmentManager)
        mErrorDialogHandler = ErrorDialogHandler(supportFragmentManager)

        // Save clicks arrive through RxView rather than onClick, so their subscription sits in the
        // composite and is released in onDestroy.
        mCompositeSubscription?.add(RxView.clicks(findViewById(R.id.save_payment))
            .subscribe { saveCard() })

        val ivBack = findViewById<View>(R.id.payment_back) as ImageView
        ivBack.setOnClickListener(this)
    }

    override fun onDestroy() {
        mCompositeSubscription?.unsubscribe()
        super.onDestroy()
    }

    // Creates a Stripe card source from the entered card and hands it back to the caller.
    private fun saveCard() {
        // Without a card from the widget, no request is made and the screen stays as it is.
        val card = mCardMultilineWidget?.card ?: return
        val stripe = Stripe(this)
        val cardSourceParams = SourceParams.createCardParams(card)
        // fromCallable holds off the blocking network call until subscription, and any exception
        // it throws reaches the error callback below.
        val cardObservable = Observable.fromCallable {
            stripe.createSourceSynchronous(cardSourceParams, PaymentConfiguration.getInstance().publishableKey)
        }
        mCompositeSubscription?.add(cardObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {mProgressDialogController?.setMessageResource(
                R.string.progressMessage
            )
                // The dialog opens when the chain is subscribed, and doOnUnsubscribe closes it
                // once the stream completes, fails or is disposed.
                mProgressDialogController?.startProgress()
            }
            .doOnUnsubscribe { mProgressDialogController?.finishProgress() }
            .subscribe({ source ->
                returnCard(source)
            }, { error ->
                mErrorDialogHandler?.showError(error.localizedMessage)
            })
        )
    }

    private fun returnCard(source: Source?) {
        // Only card sources produce a result; a null or other-typed source returns without
        // finishing, so the user stays on this screen.
        if (source == null || "card" != source.type)
            return

        // The cast is only reached after the type check above confirms a card source.
        val sourceCard = source.sourceTypeModel as SourceCardData
        val customSource = CustomSource()
        customSource.sourceId = source.id
        customSource.secretId = source.clientSecret
        customSource.last4 = sourceCard.last4
        customSource.brand = sourceCard.brand

        val cardIntent = Intent()
        val bundleCard = Bundle()
        bundleCard.putParcelable(IntentExtra.CARD_ITEM, customSource)
        cardIntent.putExtras(bundleCard)
        // The entered card details are cleared before the result is set and the activity finishes.
        mCardMultilineWidget?.clear()
        setResult(Activity.RESULT_OK, cardIntent)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.payment_back -> {
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED)
                onBackPressed()
            }
        }
    }
}
