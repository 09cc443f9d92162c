/*
 * Android screen for editing one existing bank account through the Stripe API client. onCreate
 * reads the account id from the launching intent, wires the form and the two pick dialogs, then
 * starts retreiveBank to fill the form. Save runs actionUpdateBank, which validates the fields,
 * builds form-style parameters and sends them for the same id and the same Stripe account id, read
 * from FirebaseManager. Both requests share one progress HUD, shown before the call and hidden
 * first in every callback. A successful update returns RESULT_OK and closes; any failure shows an
 * alert and leaves the screen open.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belbezo.android.ProgressHUD
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditBankActivity : AppCompatActivity(), View.OnClickListener {

    var editHolderName: EditText? = null
    var editHolderType: TextView? = null
    var editNumber: EditText? = null
    var editRoutingNumber: EditText? = null
    var editCountry: TextView? = null

    /**
     * Indexes into types and countries that the pick dialogs preselect; only the dialogs' OK
     * buttons change them.
     */
    var typeIndex = 0
    var countryIndex = 0

    var mProgressDialog: ProgressHUD? = null

    /**
     * Choices for the country picker; index 0 is what the dialog preselects until the user
     * confirms another.
     */
    val countries = arrayOf("US","CA")
    /**
     * Index 1, "Business", is the label that maps to "company" both when loading and when saving;
     * index 0 covers everything else.
     */
    val types = arrayOf("Personal","Business")

    /**
     * Empty until onCreate copies the intent extra; an empty id makes the activity close before
     * any view is wired.
     */
    var bankId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_editbank)

        if (this.intent != null) {
            this.bankId = this.intent.getStringExtra(IntentExtra.BANKACCOUNT_ID)
        }

        // With no id there is no account to load or update, so the screen closes without showing
        // the form.
        if (TextUtils.isEmpty(this.bankId)) {
            this.finish()
        } else {
            val btnBack: ImageView = this.findViewById(R.id.editbank_back)
            btnBack.setOnClickListener(this)

            val btnSave: TextView = this.findViewById(R.id.actionbar_save)
            btnSave.setOnClickListener(this)

            this.editHolderName = this.findViewById(R.id.editbank_holdername)

            this.editHolderType = this.findViewById(R.id.editbank_holdertype)
            this.editNumber = this.findViewById(R.id.editbank_number)
            this.editRoutingNumber = this.findViewById(R.id.editbank_routing_number)
            this.editCountry = this.findViewById(R.id.editbank_country)

            this.editCountry?.setOnClickListener(this)

            // The type field starts as "Personal", so its validation passes even before the load
            // returns; the country field has no preset text and stays empty until the load or the
            // picker fills it.
            this.editHolderType?.text = this.types[0]
            this.editHolderType?.setOnClickListener(this)

            this.retreiveBank()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.editbank_back -> this.onBackPressed()
            R.id.actionbar_save -> this.actionUpdateBank()
            R.id.editbank_holdertype -> {
                val builder = AlertDialog.Builder(this)

                // No item listener is given, so a tap only moves the list's checked position; the
                // index and text change only when OK is pressed, and cancelling leaves both as
                // they were.
                builder.setSingleChoiceItems(this.types, this.typeIndex, null)
                builder.setTitle("Please select account type...")
                builder.setPositiveButton("OK") { dialog, which ->
                    val selectedPosition = (dialog as AlertDialog).listView
                            .checkedItemPosition
                    this.typeIndex = selectedPosition
                    this.editHolderType?.text = this.types[this.typeIndex]
                }

                builder.show()
            }
            R.id.editbank_country -> {
                val countryBuilder = AlertDialog.Builder(this)

                countryBuilder.setSingleChoiceItems(this.countries, this.countryIndex, null)
                countryBuilder.setTitle("Please select country...")
                countryBuilder.setPositiveButton("OK") { dialog, which ->
                    val selectedPosition = (dialog as AlertDialog).listView
                            .checkedItemPosition
                    this.countryIndex = selectedPosition
                    this.editCountry?.text = this.countries[this.countryIndex]
                }

                countryBuilder.show()
            }
        }
    }

    fun retreiveBank() {
        // Any HUD still open is replaced by this one.
        this.showProgressHUD("")

        // The safe-call chain yields null if the manager instance or ME is missing, and that null
        // is passed on unchanged.
        val stripeAccountId = FirebaseManager.instance?.ME?.stripeAccountId
        StripeAPIClient.retreiveBankAccount(stripeAccountId, this.bankId, object : Callback<StripeService.BankResponse> {
            override fun onFailure(call: Call<StripeService.BankResponse>?, t: Throwable?) {
                this@EditBankActivity.hideProgressHUD()
                AlertFactory.showAlert(this@EditBankActivity, "Warning", t?.message ?: "Failed to get your bank account")
            }

            override fun onResponse(call: Call<StripeService.BankResponse>?, response: Response<StripeService.BankResponse>?) {
                this@EditBankActivity.hideProgressHUD()

                if (response?.isSuccessful == true) {
                    // The country text is copied as received; countryIndex is not touched, so the
                    // picker still opens on its stored index rather than on this text.
                    this@EditBankActivity.editCountry?.text = response?.body()?.country
                    this@EditBankActivity.editRoutingNumber?.setText(response?.body()?.routingNumber)
                    this@EditBankActivity.editHolderName?.setText(response?.body()?.accountHolderName)
                    // For example "company" gives index 1, "Business"; "individual", any other
                    // value or null gives index 0, "Personal". The account number field is never
                    // filled from the response, so the user must type it again before saving.
                    this@EditBankActivity.editHolderType?.text = types[if (response?.body()?.accountHolderType == "company") 1 else 0]
                } else {
                    // The raw error body is shown as the message; a null or empty body falls back
                    // to the fixed text.
                    var msg: String? = response?.errorBody()?.string()
                    if (TextUtils.isEmpty(msg))
                        msg = "Failed to get your bank account"
                    AlertFactory.showAlert(this@EditBankActivity, "Warning", msg ?: "Failed to get your bank account")
                }
            }

        })
    }

    fun actionUpdateBank() {
        val country = this.editCountry?.text?.toString()
        val number = this.editNumber?.text?.toString()
        val routingNumber = this.editRoutingNumber?.text?.toString()
        val holderName = this.editHolderName?.text?.toString()
        val holderType = this.editHolderType?.text?.toString()

        // Fields are checked in this order, and the first empty one shows a single alert and
        // returns before any request is made.
        if (TextUtils.isEmpty(holderName)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter account holder name")
            return
        } else if (TextUtils.isEmpty(holderType)) {
            AlertFactory.showAlert(this, "Bank Account", "Please select account type")
            return
        } else if (TextUtils.isEmpty(number)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter account number")
            return
        } else if (TextUtils.isEmpty(routingNumber)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter routing number")
            return
        } else if (TextUtils.isEmpty(country)) {
            AlertFactory.showAlert(this, "Bank Account", "Please select country")
            return
        }

        // Keys use bracketed form-style names under external_account; currency is always "usd",
        // whatever the country field holds.
        val params = HashMap<String, Any?>()
        params["external_account[object]"] = "bank_account"
        params["external_account[country]"] = country
        params["external_account[currency]"] = "usd"
        params["external_account[account_number]"] = number
        params["external_account[routing_number]"] = routingNumber
        // Only the exact label "Business" maps to "company"; any other text in the type field is
        // sent as "individual".
        if (TextUtils.equals(holderType, "Business"))
            params["external_account[account_holder_type]"] = "company"
        else
            params["external_account[account_holder_type]"] = "individual"
        params["external_account[account_holder_name]"] = holderName

        this.showProgressHUD("")

        val stripeAccountId = FirebaseManager.instance?.ME?.stripeAccountId

        // Updates the same bankId that was loaded, under the Stripe account id read again at save
        // time.
        StripeAPIClient.updateBankAccount(stripeAccountId, this.bankId, params, object : retrofit2.Callback<StripeService.BankResponse> {
            override fun onFailure(call: Call<StripeService.BankResponse>?, t: Throwable?) {
                this@EditBankActivity.hideProgressHUD()
                AlertFactory.showAlert(this@EditBankActivity, "Warning", t?.message ?: "Failed to add bank account")
            }

            override fun onResponse(call: Call<StripeService.BankResponse>?, response: Response<StripeService.BankResponse>?) {
                this@EditBankActivity.hideProgressHUD()
                if (response?.isSuccessful == true) {
                    // The result is set before finish so the launching screen receives RESULT_OK
                    // when this one closes.
                    this@EditBankActivity.setResult(Activity.RESULT_OK)
                    Toast.makeText(this@EditBankActivity.applicationContext, "Updated your bank account successfully", Toast.LENGTH_SHORT).show()
                    this@EditBankActivity.finish()
                } else {
                    var msg: String? = response?.errorBody()?.string()
                    if (TextUtils.isEmpty(msg))
                        msg = "Failed to add bank account"
                    AlertFactory.showAlert(this@EditBankActivity, "Warning", msg ?: "Failed to add bank account")
                }
            }

        })
    }

    /**
     * Dismissing first means mProgressDialog only ever refers to the latest HUD; the !! assumes
     * ProgressHUD.show returns an instance.
     */
    private fun showProgressHUD(text: String) {
        this.mProgressDialog?.dismiss()
        this.mProgressDialog = ProgressHUD.show(this, text, true)
        this.mProgressDialog!!.show()
    }

    /**
     * Clearing the reference makes a second hide, or a later show, dismiss nothing.
     */
    private fun hideProgressHUD() {
        this.mProgressDialog?.dismiss()
        this.mProgressDialog = null
    }

}
