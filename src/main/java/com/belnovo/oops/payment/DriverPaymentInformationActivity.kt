/*
 * Screen where a driver manages payout bank accounts kept under the Stripe account id stored on
 * the current user in FirebaseManager. On create, a user without an id gets one from
 * StripeAPIClient. The id is written to the Firebase user record and to the in-memory user, and
 * the add and verify buttons are then enabled. Each resume checks the id again: without one, both
 * buttons stay disabled; with one, the banks are fetched into bankList, which the adapter
 * displays. Editing or removing a bank goes through a child screen or a confirmed delete call, and
 * one shared progress HUD covers every network call.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.stripe.StripeAccountResponse
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.FirebaseDatabase
import com.belbezo.android.ProgressHUD
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DriverPaymentInformationActivity : AppCompatActivity(), View.OnClickListener, BankRecyclerAdapter.OnSelectItemListener {

    /**
     * Holds at most one HUD, because showProgressHUD dismisses any existing one before creating
     * the next.
     */
    var mProgressDialog: ProgressHUD? = null

    var btnAddBank:Button? = null

    var tvAlert: TextView? = null

    var btnVerify:Button? = null

    var recyclerView: RecyclerView? = null

    var bankAdapter: BankRecyclerAdapter? = null

    /**
     * The same instance is handed to the adapter in onCreate, so every change is made in place
     * (clear, addAll, remove) and followed by notifyDataSetChanged.
     */
    var bankList: ArrayList<StripeService.BankResponse> = ArrayList()


    /**
     * Request codes that onActivityResult uses to tell child screens apart; only the two bank
     * codes lead to a reload.
     */
    companion object {
        val REQUEST_CODE_ADDCARD = 8091
        val REQUEST_ADD_BANK = 8092
        val REQUEST_UPDATE_BANK = 8093

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driverpayment_information)

        val ivBack = findViewById<View>(R.id.paymentinfo_back)
        ivBack.setOnClickListener(this)

        btnAddBank = findViewById<Button>(R.id.paymentinfo_add)
        btnAddBank?.setOnClickListener(this)
        tvAlert = findViewById<TextView>(R.id.paymentinfo_alert)

        btnVerify = findViewById<Button>(R.id.paymentinfo_verify)
        btnVerify?.setOnClickListener(this)
        // Starts disabled; onResume, which runs after onCreate, sets the final state through
        // bindPaymentControls.
        btnVerify?.isEnabled = false

        bankAdapter = BankRecyclerAdapter(this, bankList)
        recyclerView = findViewById<RecyclerView>(R.id.paymentinfo_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = bankAdapter
        bankAdapter?.setOnSelectItemListener(this)

        val firManager:FirebaseManager? = FirebaseManager.instance
        val accountId = firManager?.ME?.stripeAccountId
        // Account creation is tried only here, once per creation of the activity. The onResume
        // that follows still sees no id and leaves both buttons disabled until the creation
        // callback enables them.
        if (TextUtils.isEmpty(accountId)) {
            connectStripeAccount()
        }
    }

    override fun onResume() {
        super.onResume()

        bindPaymentControls()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called on every resume. Buttons are enabled only when an account id exists, and only then is
     * the bank list fetched, so no bank request is made without an account.
     */
    fun bindPaymentControls() {
        val firManager:FirebaseManager? = FirebaseManager.instance
        val accountId = firManager?.ME?.stripeAccountId
        if (TextUtils.isEmpty(accountId)) {
            btnVerify?.isEnabled = false
            btnAddBank?.isEnabled = false
        } else {
            btnVerify?.isEnabled = true
            btnAddBank?.isEnabled = true

            loadBank()
        }
    }

    /**
     * Shows the shared HUD for the request; both outcomes hide it. A failure leaves the current
     * list as it is and shows no message.
     */
    private fun loadBank() {
        showProgressHUD("")
        val firManager:FirebaseManager? = FirebaseManager.instance
        val accountId = firManager?.ME?.stripeAccountId
        StripeAPIClient.getBankAccounts(accountId, object : retrofit2.Callback<StripeService.BanksResponse> {
            override fun onFailure(call: Call<StripeService.BanksResponse>?, t: Throwable?) {
                hideProgressHUD()
            }

            override fun onResponse(call: Call<StripeService.BanksResponse>?, response: Response<StripeService.BanksResponse>?) {
                hideProgressHUD()
                // The list is replaced only on success, and the adapter is notified then. A null
                // body counts as no banks; an error response keeps the banks shown.
                if (response != null) {
                    if (response.isSuccessful) {
                        bankList.clear()
                        bankList.addAll(response.body()?.bankResponseArrayList ?: ArrayList())
                        bankAdapter?.notifyDataSetChanged()
                    }
                }
            }

        })
    }

    /**
     * Adding uses startActivityForResult so that a RESULT_OK from AddBankActivity reloads the
     * list. Verify is started without a result, so nothing here reacts when it closes.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.paymentinfo_back -> this.onBackPressed()
            R.id.paymentinfo_add -> {
                var intent = Intent(this, AddBankActivity::class.java)
                startActivityForResult(intent, REQUEST_ADD_BANK)
            }
            R.id.paymentinfo_verify -> {
                val intent = Intent(this, VerifyInformationActivity::class.java)
                startActivity(intent)
            }

        }
    }

    /**
     * A cancelled or failed child screen leaves the list untouched; only RESULT_OK for an added or
     * edited bank refetches it from Stripe.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_ADDCARD -> {}
            REQUEST_UPDATE_BANK -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadBank()
                }
            }
            REQUEST_ADD_BANK -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadBank()
                }
            }

        }
    }

    /**
     * With no user id, a warning is shown and the method returns before any HUD or request. The
     * email comes from the in-memory user and is passed on even if it is null.
     */
    fun connectStripeAccount(){
        val firManager:FirebaseManager? = FirebaseManager.instance
        if (TextUtils.isEmpty(firManager?.getMyUserId())) {
            val message = "It is unable to create account id. Please restart the app or contact support team."
            AlertFactory.showAlert(this, "Warning", message)
            return
        }
        showProgressHUD("")
        val email = FirebaseManager.instance?.ME?.userEmail
        StripeAPIClient.createStripeAccount(email, object : Callback<StripeAccountResponse> {
            override fun onFailure(call: retrofit2.Call<StripeAccountResponse>?, t: Throwable?) {
                hideProgressHUD()
            }

            override fun onResponse(call: retrofit2.Call<StripeAccountResponse>?, response: Response<StripeAccountResponse>?) {
                hideProgressHUD()
                if (response != null && response.isSuccessful) {
                    // A missing body yields an empty string. It is stored as is, and
                    // bindPaymentControls treats an empty id the same as no account.
                    val accountId = response.body()?.stripeAccountId ?: ""

                    val database = FirebaseDatabase.getInstance()
                    val myId = FirebaseManager.instance?.ME?.userId
                    // Writes to /<TBL_USER>/<userId>/<USER_STRIPEACCOUNTID> without waiting for
                    // the write. The in-memory user is updated right after, so this screen uses
                    // the new id at once.
                    val ref = database.reference.child("/" + DBInfo.TBL_USER + "/" + myId + "/" + DBInfo.USER_STRIPEACCOUNTID)
                    ref.setValue(accountId)
                    FirebaseManager.instance?.ME?.stripeAccountId = accountId


                    // The buttons are enabled here, but no bank list is loaded; that fetch happens
                    // on the next resume.
                    btnAddBank?.isEnabled = true
                    btnVerify?.isEnabled = true
                } else {
                    val message = "Failed to create account id. Please contact support team or try again"
                    AlertFactory.showAlert(this@DriverPaymentInformationActivity, "Oops", message)
                }
            }
        })
    }

    /**
     * Asks for confirmation first; only Yes starts the delete, while No and Done just close the
     * dialog.
     */
    override fun onRemoveBank(bankItem: StripeService.BankResponse) {
        AlertFactory.showAlert(this, "Oops", "Are you sure you want to remove bank account?", "Yes", "No", object : AlertFactoryClickListener {
            override fun onClickYes(dialog: AlertDialog) {
                dialog.dismiss()

                removeBankAccount(bankItem)
            }

            override fun onClickNo(dialog: AlertDialog) {
                dialog.dismiss()
            }

            override fun onClickDone(dialog: AlertDialog) {
                dialog.dismiss()
            }

        })

    }

    /**
     * Passes the bank's id to EditBankActivity; a RESULT_OK from it triggers loadBank in
     * onActivityResult.
     */
    override fun onSelectBank(bankItem: StripeService.BankResponse) {
        var intent = Intent(this, EditBankActivity::class.java)
        intent.putExtra(IntentExtra.BANKACCOUNT_ID, bankItem.bankId)
        startActivityForResult(intent, REQUEST_UPDATE_BANK)
    }

    /**
     * Uses the account id of the current user and the bank's id. On success the item is removed
     * from bankList locally, by equality, rather than by reloading from Stripe.
     */
    fun removeBankAccount(bankItem: StripeService.BankResponse) {
        showProgressHUD("")
        val firManager:FirebaseManager? = FirebaseManager.instance
        val accountId = firManager?.ME?.stripeAccountId
        StripeAPIClient.deleteBankAccount(accountId, bankItem.bankId, object : Callback<StripeService.DeleteResponse> {
            override fun onFailure(call: Call<StripeService.DeleteResponse>?, t: Throwable?) {
                hideProgressHUD()
                // Shows the throwable's localized message when there is one, and a generic failure
                // text otherwise.
                AlertFactory.showAlert(this@DriverPaymentInformationActivity, "Oops", t?.localizedMessage ?: "Failed to remove bank account. Please contact support team or try again")
            }

            override fun onResponse(call: Call<StripeService.DeleteResponse>?, response: Response<StripeService.DeleteResponse>?) {
                hideProgressHUD()
                if (response != null && response.isSuccessful) {
                    bankList.remove(bankItem)
                    bankAdapter?.notifyDataSetChanged()

                    AlertFactory.showAlert(this@DriverPaymentInformationActivity, "Oops", "Succeed to remove bank account")
                } else {
                    AlertFactory.showAlert(this@DriverPaymentInformationActivity, "Oops", "Failed to remove bank account. Please contact support team or try again")
                }
            }

        })
    }

    /**
     * Callers always pass an empty string, so the HUD shows without text. Dismissing first keeps
     * overlapping requests from stacking dialogs.
     */
    private fun showProgressHUD(text: String) {
        mProgressDialog?.dismiss()
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog!!.show()
    }

    /**
     * Clearing the field turns later hide calls into no-ops once the dialog is gone.
     */
    private fun hideProgressHUD() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

}
