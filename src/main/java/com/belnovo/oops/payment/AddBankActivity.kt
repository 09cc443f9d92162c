/*
 * Collects bank account details from a form, validates them, and sends them as external account
 * fields to update the current user's connected account through StripeAPIClient. onCreate binds
 * the views and routes clicks to onClick, which handles back, save, and two single-choice pickers
 * for country and holder type. Each picker stores the chosen index and writes its label into the
 * matching TextView, and actionAddBank later reads those labels back. A ProgressHUD is shown
 * before the network call and dismissed in both callback paths; on success the activity returns
 * RESULT_OK and finishes.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.content.DialogInterface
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
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belbezo.android.ProgressHUD
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBankActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Form views are nullable because they are only bound in onCreate, so every later read goes
     * through safe calls.
     */
    var editHolderName: EditText? = null
    var editHolderType: TextView? = null
    var editNumber: EditText? = null
    var editRoutingNumber: EditText? = null
    var editCountry: TextView? = null
    var mProgressDialog: ProgressHUD? = null
    /**
     * Options for the country picker; countryIndex is passed as the checked row, so reopening the
     * dialog preselects the last confirmed choice.
     */
    val countries = arrayOf("US", "CA")
    var countryIndex = 0
    /**
     * These labels are also compared in actionAddBank, where "Business" becomes company and any
     * other label becomes individual.
     */
    val types = arrayOf("Personal", "Business")
    var typeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addbank)

        val ivBack = findViewById<ImageView>(R.id.addbank_back)
        ivBack.setOnClickListener(this)

        val tvSave = findViewById<TextView>(R.id.actionbar_save)
        tvSave.setOnClickListener(this)

        this.editHolderName = findViewById<EditText>(R.id.addbank_holdername)
        this.editHolderType = findViewById<TextView>(R.id.addbank_holdertype)
        this.editNumber = findViewById<EditText>(R.id.addbank_number)
        this.editRoutingNumber = findViewById<EditText>(R.id.addbank_routing_number)
        this.editCountry = findViewById<TextView>(R.id.addbank_country)
        editCountry?.setOnClickListener(this)

        // Presets the holder type label to the first entry, matching typeIndex 0, so the type
        // check in actionAddBank passes without opening the picker.
        editHolderType?.text = this.types?.get(0)
        editHolderType?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.addbank_back -> onBackPressed()
            R.id.actionbar_save -> actionAddBank()
            R.id.addbank_country -> {
                val builder = AlertDialog.Builder(this@AddBankActivity)
                // The null item listener means tapping a row only moves the check mark; the choice
                // is read when OK is pressed, and dismissing the dialog leaves countryIndex
                // unchanged.
                builder.setSingleChoiceItems(
                        countries, countryIndex, null)
                builder.setTitle("Please select country...")
                builder.setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Reads the row checked at the moment OK is tapped; for example,
                                // tapping "CA" then OK gives 1, and the label becomes "CA".
                                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                                countryIndex = selectedPosition
                                editCountry?.text = countries[countryIndex]
                            }
                        })
                builder.show()
            }

            R.id.addbank_holdertype -> {
                val builder = AlertDialog.Builder(this@AddBankActivity)
                builder.setSingleChoiceItems(
                        types, typeIndex, null)
                builder.setTitle("Please select account type...")
                builder.setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                                typeIndex = selectedPosition
                                editHolderType?.text = types[typeIndex]
                            }
                        })
                builder.show()
            }
        }

    }

    /**
     * Reads every field as text and stops at the first empty one, in the order name, type, number,
     * routing number, country, showing an alert for it; TextUtils.isEmpty treats null text as
     * empty. Only when all five are filled does it build the request and call updateAccount.
     */
    fun actionAddBank() {
        val country = editCountry?.text?.toString()
        val number = editNumber?.text?.toString()
        val routingNumber = editRoutingNumber?.text?.toString()
        val name = editHolderName?.text?.toString()
        val type = editHolderType?.text?.toString()

        if (TextUtils.isEmpty(name)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter account holder name")
        } else if (TextUtils.isEmpty(type)) {
            AlertFactory.showAlert(this, "Bank Account", "Please select account type")
        } else if (TextUtils.isEmpty(number)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter account number")
        } else if (TextUtils.isEmpty(routingNumber)) {
            AlertFactory.showAlert(this, "Bank Account", "Please enter routing number")
        } else if (TextUtils.isEmpty(country)) {
            AlertFactory.showAlert(this, "Bank Account", "Please select country")
        } else {
            // Stripe external account fields for the connected account
            val params = HashMap<String, Any?>()

            params.put("external_account[object]", "bank_account")
            params.put("external_account[country]", country)
            params.put("external_account[currency]", "usd")
            params.put("external_account[account_number]", number)
            params.put("external_account[routing_number]", routingNumber)
            // Maps the displayed label to the holder type value; for example, "Business" gives
            // company and "Personal" gives individual.
            if (type.equals("Business")) params.put("external_account[account_holder_type]", "company")
            else params.put("external_account[account_holder_type]", "individual")
            params.put("external_account[account_holder_name]", name)

            // Both onFailure and onResponse hide this HUD, so it is dismissed whichever way the
            // call ends.
            showProgressHUD("")

            // accountId stays null when FirebaseManager has no instance or no ME, and it is passed
            // to updateAccount as it is.
            var accountId: String? = null
            val manager = FirebaseManager.instance
            val me = manager?.ME
            if(me != null) accountId = me.stripeAccountId

            StripeAPIClient.updateAccount(accountId, params, object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    this@AddBankActivity.hideProgressHUD()
                    // Uses the throwable's message when there is one, otherwise a generic text.
                    val msg = t?.message ?: "Failed to add bank account"
                    AlertFactory.showAlert(this@AddBankActivity, "Warning", msg)
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    this@AddBankActivity.hideProgressHUD()

                    // Only a successful HTTP response counts; setting RESULT_OK before finish
                    // tells the launching screen that a bank was added.
                    if(response?.isSuccessful == true) {
                        this@AddBankActivity.setResult(Activity.RESULT_OK)
                        Toast.makeText(applicationContext, "Added your bank account successfully", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // The raw error body text is shown as the alert message; an empty or
                        // missing body falls back to the generic text.
                        var err = response?.errorBody()?.string()
                        if(TextUtils.isEmpty(err)) err = "Failed to add bank account"
                        if (err == null) {
                            throw NullPointerException()
                        } else {
                            AlertFactory.showAlert(this@AddBankActivity, "Warning", err)
                        }
                    }
                }
            })
        }
    }

    /**
     * Dismisses any HUD that is already open before creating a new one, so mProgressDialog tracks
     * a single instance.
     */
    private fun showProgressHUD(msg: String) {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = ProgressHUD.show(this, msg, true)
        if (mProgressDialog != null) {
            mProgressDialog?.show()
        } else {
            throw NullPointerException()
        }
    }

    /**
     * When no HUD is open this only clears the field; nulling it lets the next showProgressHUD
     * start fresh.
     */
    private fun hideProgressHUD() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = null
    }
}
