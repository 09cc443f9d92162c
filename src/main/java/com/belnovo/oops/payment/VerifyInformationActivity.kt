/*
 * Lets the signed-in user enter personal or business identity details and photos of identity
 * documents, and saves them to the user's Stripe connected account. On create, the screen loads
 * the account and fills the form from it. Tapping an image slot records which slot is active in
 * `selected`, opens a single-image picker, and stores the chosen file path in the matching uriDoc
 * field. Saving checks the form fields. If the account status is "unverified", the
 * ImageUploadProcessOperation task first uploads the chosen files to get file ids in doc0 to doc5,
 * and then calls updateAccount. Otherwise updateAccount sends the form at once.
 */
package com.belnovo.oops.payment

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.stripe.StripeService
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.CustomImageView
import com.belbezo.android.ProgressHUD
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Handles every tap on the screen through onClick, and receives the picked birthday through
 * onDateSet.
 */
class VerifyInformationActivity : AppCompatActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Image slots in the same order as uriDoc0..uriDoc5 and doc0..doc5: the two license sides are
     * index 0 and 1, the billing sides 2 and 3, and the business sides 4 and 5.
     */
    enum class WhichItem {
        licenseDFront, licenseDBack, billingDFront, billingDBack, businessDFront, businessDBack
    }

    /**
     * Request code passed to the picker's forResult; onActivityResult acts only on results that
     * carry this code.
     */
    val REQUEST_CODE_CHOOSE: Int = 7030

    /**
     * Image slots that show each picked document; every one is cleared with an empty path in
     * onCreate before any file is chosen.
     */
    var ivDocFront: CustomImageView? = null
    var ivDocBack: CustomImageView? = null
    var ivBillDocFront: CustomImageView? = null
    var ivBillDocBack: CustomImageView? = null
    var ivBusinessDocFront: CustomImageView? = null
    var ivBusinessDocBack: CustomImageView? = null

    /**
     * Shows the chosen account type. actionSaveIdentify, updateAccount and the upload task compare
     * its text with "Business", so this text decides which checks and fields apply.
     */
    var tvBusinessType: TextView? = null
    var tvAlert: TextView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var editBirthday: TextView? = null
    var editSSN: EditText? = null
    var editPersonalId: EditText? = null
    var editAddress1: EditText? = null
    var editAddress2: EditText? = null
    var editPostalcode: EditText? = null
    var editCity: EditText? = null
    var editState: EditText? = null
    var editCountry: EditText? = null

    var editTaxID: EditText? = null
    var editBusinessName: TextView? = null
    var editBusinessPhone: EditText? = null

    var vPersonalContainer: View? = null
    var vPersonalDocContainer: View? = null
    var vBusinessContainer: View? = null
    var vBusinessDocContainer: View? = null

    /**
     * The text in this array is shown in tvBusinessType, so entry 1 must stay exactly "Business"
     * for the business rules to apply.
     */
    val types = arrayOf("Personal", "Business")
    /**
     * Index into types of the current choice, where 0 is Personal and 1 is Business; it preselects
     * the row when the type dialog opens again.
     */
    var typeIndex: Int = 0

    /**
     * Date of birth with a 1-based month, as sent in the update; it is set by updateUI from the
     * stored account and by onDateSet from the picker.
     */
    var day = 1
    var month = 1
    var year = 1980
    /**
     * Parses the birthday text when the picker opens, so it has to match the month/day/year order
     * that onDateSet and updateUI write into the field.
     */
    val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")

    /**
     * Local file paths picked for each slot, indexed as in WhichItem; an empty string means no
     * image has been chosen for that slot.
     */
    var uriDoc0 = ""
    var uriDoc1 = ""
    var uriDoc2 = ""
    var uriDoc3 = ""
    var uriDoc4 = ""
    var uriDoc5 = ""

    /**
     * File ids returned by the upload calls for each slot; an empty string means that slot was not
     * uploaded or its upload failed.
     */
    var doc0 = ""
    var doc1 = ""
    var doc2 = ""
    var doc3 = ""
    var doc4 = ""
    var doc5 = ""

    /**
     * The one progress overlay in use; showProgressHUD replaces it and hideProgressHUD clears it.
     */
    var mProgressDialog: ProgressHUD? = null

    /**
     * Slot chosen by the last image tap. onActivityResult reads it to decide where the picked path
     * goes, so it must be set before the picker opens.
     */
    var selected: WhichItem = WhichItem.licenseDFront

    /**
     * Latest account data from loadInformation. It starts as an empty response and is replaced
     * only when the load call answers.
     */
    var account = StripeService.AccountResponse()

    /**
     * Binds all views and sets their defaults: the Personal type, hidden business sections and
     * empty image slots. The account load starts last, so updateUI can overwrite these defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verifyinformation)

        val ivBack = findViewById<ImageView>(R.id.verifyinfo_back)
        ivBack.setOnClickListener(this)

        val tvSave = findViewById<TextView>(R.id.actionbar_save)
        tvSave.setOnClickListener(this)

        tvAlert = findViewById<TextView>(R.id.verifyinfo_alert)

        editFirstName = findViewById<EditText>(R.id.verifyinfo_firstname)
        editLastName = findViewById<EditText>(R.id.verifyinfo_lastname)
        editBirthday = findViewById<TextView>(R.id.verifyinfo_birthday)
        editSSN = findViewById<EditText>(R.id.verifyinfo_ssn)
        editPersonalId = findViewById<EditText>(R.id.verifyinfo_personalid)
        editBirthday?.setOnClickListener(this)

        editAddress1 = findViewById<EditText>(R.id.verifyinfo_address1)
        editAddress2 = findViewById<EditText>(R.id.verifyinfo_address2)
        editPostalcode = findViewById<EditText>(R.id.verifyinfo_postalcode)
        editCity = findViewById<EditText>(R.id.verifyinfo_city)
        editState = findViewById<EditText>(R.id.verifyinfo_state)
        editCountry = findViewById<EditText>(R.id.verifyinfo_country)
        editTaxID = findViewById<EditText>(R.id.verifyinfo_businesstax)

        // Matches the default day, month and year fields, so the picker and the update agree
        // before any date is chosen.
        editBirthday?.setText("01/01/1980")

        tvBusinessType = findViewById<TextView>(R.id.verifyinfo_businesstype)
        tvBusinessType?.setOnClickListener(this)

        tvBusinessType?.setText(types[0])

        editBusinessName = findViewById<TextView>(R.id.verifyinfo_businessname)
        editBusinessPhone = findViewById<EditText>(R.id.verifyinfo_businessphone)

        vBusinessContainer = findViewById<View>(R.id.verifyinfo_business_container)
        // Business sections start hidden because types[0], Personal, is the initial choice.
        vBusinessContainer?.visibility = View.GONE

        vPersonalContainer = findViewById<View>(R.id.verifyinfo_personal_container)

        ivDocFront = findViewById<CustomImageView>(R.id.verifyinfo_doc_front)
        ivDocBack = findViewById<CustomImageView>(R.id.verifyinfo_doc_back)

        ivDocFront?.setOnClickListener(this)
        ivDocBack?.setOnClickListener(this)

        ivBillDocFront = findViewById<CustomImageView>(R.id.verifyinfo_adddoc_front)
        ivBillDocBack = findViewById<CustomImageView>(R.id.verifyinfo_adddoc_back)

        ivBillDocFront?.setOnClickListener(this)
        ivBillDocBack?.setOnClickListener(this)

        ivBusinessDocFront = findViewById<CustomImageView>(R.id.verifyinfo_busidoc_front)
        ivBusinessDocBack = findViewById<CustomImageView>(R.id.verifyinfo_busidoc_back)

        ivBusinessDocFront?.setOnClickListener(this)
        ivBusinessDocBack?.setOnClickListener(this)

        vBusinessDocContainer = findViewById<View>(R.id.verifyinfo_business_doc_container)
        vBusinessDocContainer?.visibility = View.GONE

        vPersonalDocContainer = findViewById<View>(R.id.verifyinfo_doc_container)

        ivDocFront?.setImageData("")
        ivDocBack?.setImageData("")
        ivBillDocFront?.setImageData("")
        ivBillDocBack?.setImageData("")

        ivBusinessDocFront?.setImageData("")
        ivBusinessDocBack?.setImageData("")

        // Asynchronous: the form stays editable with its defaults until the response arrives and
        // updateUI runs.
        loadInformation()
    }

    /**
     * Each document slot records its WhichItem before the picker opens, so the returned path can
     * be routed to the right slot.
     */
    override fun onClick(view: View) {
        when(view.id) {
            R.id.verifyinfo_doc_front -> {
                selected = WhichItem.licenseDFront
                addImageFromGallery()
            }
            R.id.verifyinfo_doc_back -> {
                selected = WhichItem.licenseDBack
                addImageFromGallery()
            }
            R.id.verifyinfo_adddoc_front -> {
                selected = WhichItem.billingDFront
                addImageFromGallery()
            }
            R.id.verifyinfo_adddoc_back -> {
                selected = WhichItem.billingDBack
                addImageFromGallery()
            }
            R.id.verifyinfo_busidoc_front -> {
                selected = WhichItem.businessDFront
                addImageFromGallery()
            }
            R.id.verifyinfo_busidoc_back -> {
                selected = WhichItem.businessDBack
                addImageFromGallery()
            }

            R.id.verifyinfo_back -> {
                onBackPressed()
            }

            // Saving is ignored when the user has no Stripe account id, because every later call
            // needs that id.
            R.id.actionbar_save -> {
                val accountId = FirebaseManager.instance?.ME?.stripeAccountId
                if (!TextUtils.isEmpty(accountId)) {
                    actionSaveIdentify()
                }
            }
            R.id.verifyinfo_birthday -> {
                showBirthdayDialog()
            }

            R.id.verifyinfo_businesstype -> {
                showTypeDialog()
            }
        }
    }

    /**
     * Runs only for picker results the user confirmed. The picker allows one image, so element 0
     * is the chosen path; the shown image and the uriDoc field for the active slot are both
     * replaced.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            when(selected) {
                WhichItem.licenseDFront -> {
                    uriDoc0 = Matisse.obtainPathResult(data)[0]
                    ivDocFront?.setImageData(uriDoc0)
                }
                WhichItem.licenseDBack -> {
                    uriDoc1 = Matisse.obtainPathResult(data)[0]
                    ivDocBack?.setImageData(uriDoc1)
                }
                WhichItem.billingDFront -> {
                    uriDoc2 = Matisse.obtainPathResult(data)[0]
                    ivBillDocFront?.setImageData(uriDoc2)
                }
                WhichItem.billingDBack -> {
                    uriDoc3 = Matisse.obtainPathResult(data)[0]
                    ivBillDocBack?.setImageData(uriDoc3)
                }
                WhichItem.businessDFront -> {
                    uriDoc4 = Matisse.obtainPathResult(data)[0]
                    ivBusinessDocFront?.setImageData(uriDoc4)
                }
                WhichItem.businessDBack -> {
                    uriDoc5 = Matisse.obtainPathResult(data)[0]
                    ivBusinessDocBack?.setImageData(uriDoc5)
                }
            }
        }
    }

    /**
     * Opens the picker only when both storage and camera permission are granted; otherwise it
     * calls Utils.checkPermission, and the user has to tap the slot again.
     */
    fun addImageFromGallery() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // Limited to one JPEG, BMP or PNG image in portrait, which is why onActivityResult
            // reads only index 0.
            Matisse.from(this)
                    .choose(MimeType.of(MimeType.JPEG, MimeType.BMP, MimeType.PNG))
                    .countable(true)
                    .maxSelectable(1)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(GlideEngine())
                    .forResult(REQUEST_CODE_CHOOSE)
        } else {
            Utils.checkPermission(this)
        }
    }

    /**
     * Fetches the Stripe account for the stored id with an overlay shown. The overlay is removed
     * on both success and failure.
     */
    fun loadInformation() {
        showProgressHUD("")

        val accountId = FirebaseManager.instance?.ME?.stripeAccountId
        StripeAPIClient.getAccount(accountId, object: Callback<StripeService.AccountResponse> {
            override fun onResponse(call: Call<StripeService.AccountResponse>?, response: Response<StripeService.AccountResponse>?) {
                hideProgressHUD()

                // A null body is replaced with an empty response, so account itself is never null
                // after this line.
                account = response?.body() ?: StripeService.AccountResponse()

                // The form is filled only for a successful response. On failure, account keeps the
                // data it held before.
                if (response?.isSuccessful ?: false && account != null) {
                    updateUI()
                }
            }

            override fun onFailure(call: Call<StripeService.AccountResponse>?, t: Throwable?) {
                hideProgressHUD()
            }

        })
    }

    /**
     * Copies the account's name, birthday and address into the form, but only when both names are
     * set. A fresh account without names leaves the defaults from onCreate in place. It also shows
     * what verification is still needed, or hides the document slots when the account is verified.
     */
    fun updateUI() {
        if (!TextUtils.isEmpty(account!!.subAccountResponse!!.firstName) && !TextUtils.isEmpty(account!!.subAccountResponse!!.lastName)) {
            editFirstName?.setText(account!!.subAccountResponse!!.firstName)
            editLastName?.setText(account!!.subAccountResponse!!.lastName)

            // A month or year of 0 is read as no stored birthday, and the 1/1/1980 default stays.
            // For month 3, day 7 and year 1990, the field shows "3/7/1990" with no zero padding,
            // and month, day and year become 3, 7 and 1990.
            if (account!!.subAccountResponse!!.birthdayResponse!!.month != 0 && account!!.subAccountResponse!!.birthdayResponse!!.year != 0) {
                var dob = String.format("%d/%d/%d", account!!.subAccountResponse!!.birthdayResponse.month, account!!.subAccountResponse!!.birthdayResponse.day, account!!.subAccountResponse!!.birthdayResponse.year)
                editBirthday?.setText(dob)
                month = account!!.subAccountResponse!!.birthdayResponse.month
                day = account!!.subAccountResponse!!.birthdayResponse.day
                year = account!!.subAccountResponse!!.birthdayResponse.year
            }

            editAddress1?.setText(account!!.subAccountResponse!!.addressResponse!!.address1)
            editAddress2?.setText(account!!.subAccountResponse!!.addressResponse!!.address2)
            editPostalcode?.setText(account!!.subAccountResponse!!.addressResponse!!.postCode)
            editCity?.setText(account!!.subAccountResponse!!.addressResponse!!.city)
            editState?.setText(account!!.subAccountResponse!!.addressResponse!!.state)
            editCountry?.setText(account!!.subAccountResponse!!.addressResponse!!.country)

            // An "unverified" status shows the alert. Any other status than "verified" leaves both
            // the alert and the document slots as they are.
            if (TextUtils.equals(account!!.subAccountResponse!!.verifyResponse!!.status, "unverified")) {
                tvAlert?.visibility = View.VISIBLE

                // Builds one line per pending requirement. For example, needed =
                // ["external_account", "legal_entity.dob.day"] gives "You need to be verified :
                // \n- Bank account\n- legal_entity.dob.day". Other requirement names are shown as
                // received.
                if (account!!.verification.needed!!.isNotEmpty()) {
                    var text = ""
                    for (need in account!!.verification.needed!!) {
                        if (TextUtils.equals("external_account", need)) {
                            text += "\n- Bank account"
                        } else {
                            text += "\n- " + need
                        }
                    }

                    tvAlert?.setText("You need to be verified : " + text)
                }
            } else if (TextUtils.equals(account!!.subAccountResponse!!.verifyResponse!!.status, "verified")) {
                // A verified account does not need identity documents again, so the personal
                // document slots are hidden.
                vPersonalDocContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Opens the date picker at the date in the birthday field. If the text is empty or does not
     * parse, the picker starts at today's date. The chosen date comes back through onDateSet.
     */
    fun showBirthdayDialog() {
        var dateStr = editBirthday?.text.toString()
        val now = Calendar.getInstance()
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                // The pattern's MM/dd fields also accept one-digit values, so text such as
                // "3/7/1990" written by updateUI or onDateSet still parses.
                var date = simpleDateFormat.parse(dateStr)
                now.setTime(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        val dpd = DatePickerDialog.newInstance(
                this@VerifyInformationActivity,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        )
        // Uses the platform fragment manager, as this date picker library version takes.
        dpd.show(fragmentManager, "Select birthday")
    }

    /**
     * Lets the user switch between Personal and Business, and shows or hides the business fields
     * to match.
     */
    fun showTypeDialog() {
        val typeBuilder = AlertDialog.Builder(this)
        // No item listener is set, so a tap only moves the check mark; the choice is read when OK
        // is pressed, and Cancel-free dismissal keeps the old type.
        typeBuilder.setSingleChoiceItems(types, typeIndex, null)
        typeBuilder.setTitle("Please select account type...")

        typeBuilder.setPositiveButton("OK", object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The checked row of the dialog's list becomes the new type index, and its text
                // drives the later "Business" checks.
                typeIndex = (dialog as AlertDialog).listView.checkedItemPosition
                tvBusinessType?.setText(types[typeIndex])
                // The business document slots stay hidden for both types; only the business info
                // fields follow the choice.
                if (typeIndex == 0) {
                    vBusinessContainer?.visibility = View.GONE
                    vBusinessDocContainer?.visibility = View.GONE
                    editFirstName?.requestFocus()
                } else {
                    vBusinessContainer?.visibility = View.VISIBLE
                    vBusinessDocContainer?.visibility = View.GONE
                    editBusinessName?.requestFocus()
                }
            }

        })

        typeBuilder.show()
    }

    /**
     * Checks the form and then either uploads the documents or updates the account directly. Every
     * missing required field stops here with an alert, and nothing is sent.
     */
    fun actionSaveIdentify() {
        val firstName = editFirstName?.text?.toString()
        val lastName = editLastName?.text?.toString()
        val ssn = editSSN?.text?.toString()
        val personalId = editPersonalId?.text?.toString()
        val address1 = editAddress1?.text?.toString()
        val address2 = editAddress2?.text?.toString()
        val postalCode = editPostalcode?.text?.toString()
        val city = editCity?.text?.toString()
        val state = editState?.text?.toString()
        val country = editCountry?.text?.toString()

        val businessName = editBusinessName?.text?.toString()
        val businessType = tvBusinessType?.text?.toString()
        val taxId = editTaxID?.text?.toString()
        val phone = editBusinessPhone?.text?.toString()

        val date = Date().getTime() / 1000
        var ipaddress = Utils.getIPAddress(true)

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(address1) || TextUtils.isEmpty(postalCode) || TextUtils.isEmpty(city)
            || TextUtils.isEmpty(country)) {
            // alert
            AlertFactory.showAlert(this, "Oops", "Please fill all fields")
            return
        }

        // A Business account also needs the business name, tax id and phone. Both types need the
        // SSN field.
        if (TextUtils.equals(businessType, "Business")) {
            if (TextUtils.isEmpty(businessName) || TextUtils.isEmpty(taxId) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(ssn)) {
                // alert
                AlertFactory.showAlert(this, "Oops", "Please fill all fields")
                return
            }

        } else if (TextUtils.isEmpty(ssn)) {
            // alert
            AlertFactory.showAlert(this, "Oops", "Please fill all fields")
            return
        }

        // Documents are needed only while the account is "unverified". For any other status, the
        // form goes straight to updateAccount and no files are uploaded.
        if (TextUtils.equals(account!!.subAccountResponse!!.verifyResponse!!.status, "unverified")) {
            // All four personal slots (license and billing, both sides) must have an image for
            // both types. The business slots 4 and 5 are not checked here.
            if (uriDoc0.equals("") || uriDoc1.equals("") || uriDoc2.equals("") || uriDoc3.equals("")) {
                if (!TextUtils.equals(businessType, "Business")) {
                    // alert
                    AlertFactory.showAlert(this, "Oops", "Please add the images of an identifying document, either a passport or local ID card.")
                } else {
                    AlertFactory.showAlert(this, "Oops", "Please add the images of an verifying document of your company")
                }
                return
            }

            // The task reads uriDoc0..uriDoc5 in onPreExecute and calls updateAccount itself once
            // the needed file ids exist.
            ImageUploadProcessOperation().execute("")

        }  else {
            // No document ids are added in this branch, because updateAccount adds them only for
            // unverified accounts.
            updateAccount()
        }
    }

    /**
     * Sends the form to Stripe as bracketed form keys and closes the screen on success. It depends
     * on doc0..doc3 already holding file ids when the account is unverified, which the upload task
     * ensures before calling it.
     */
    fun updateAccount() {
        val firstName = editFirstName?.text?.toString()
        val lastName = editLastName?.text?.toString()
        val ssn = editSSN?.text?.toString()
        val personalId = editPersonalId?.text?.toString()
        val address1 = editAddress1?.text?.toString()
        val address2 = editAddress2?.text?.toString()
        val postalCode = editPostalcode?.text?.toString()
        val city = editCity?.text?.toString()
        val state = editState?.text?.toString()
        val country = editCountry?.text?.toString()

        val businessName = editBusinessName?.text?.toString()
        val businessType = tvBusinessType?.text?.toString()
        val taxId = editTaxID?.text?.toString()
        val phone = editBusinessPhone?.text?.toString()

        val date = Date().getTime() / 1000
        var ipaddress = Utils.getIPAddress(true)

        // Values may be null, such as the email when no user is loaded; the map type allows this.
        var params = HashMap<String, Any?>()
        var email = FirebaseManager.instance?.ME?.userEmail
        params["email"] = email
        params["legal_entity[first_name]"] = firstName
        params["legal_entity[last_name]"] = lastName
        // day, month and year are set from the stored date of birth in updateUI and from the
        // picker in onDateSet. Their defaults 1/1/1980 match the text placed in the birthday field
        // in onCreate.
        params["legal_entity[dob][day]"] = day
        params["legal_entity[dob][month]"] = month
        params["legal_entity[dob][year]"] = year

        // Terms acceptance time in whole seconds. For example, 1,500,000,123,456 ms divided by
        // 1000 gives 1,500,000,123.
        params["tos_acceptance[date]"] = date
        params["tos_acceptance[ip]"] = ipaddress

        params["legal_entity[address][line1]"] = address1
        params["legal_entity[address][line2]"] = address2
        params["legal_entity[address][postal_code]"] = postalCode
        params["legal_entity[address][city]"] = city
        params["legal_entity[address][state]"] = state
        params["legal_entity[address][country]"] = country

        // Only a company sends the phone number. The business name and tax id below are sent for
        // both types, possibly as empty strings.
        if (TextUtils.equals(businessType, "Business")) {
            params["legal_entity[type]"] = "company"
            params["legal_entity[phone_number]"] = phone
        } else {
            params["legal_entity[type]"] = "individual"
        }

        params["legal_entity[business_name]"] = businessName
        params["legal_entity[business_tax_id]"] = taxId

        params["legal_entity[ssn_last_4]"] = ssn
        params["legal_entity[personal_id_number]"] = personalId

        // Attaches the uploaded file ids for the license (document) and billing
        // (additional_document) slots when verification is pending.
        if (TextUtils.equals(account!!.subAccountResponse!!.verifyResponse!!.status, "unverified")) {
            params["legal_entity[verification][document][front]"] = doc0
            params["legal_entity[verification][document][back]"] = doc1
            params["legal_entity[verification][additional_document][front]"] = doc2
            params["legal_entity[verification][additional_document][back]"] = doc3
        }

        // Covers the whole update call; both callbacks remove it.
        showProgressHUD("")

        var accountId = FirebaseManager.instance?.ME?.stripeAccountId
        // The screen closes only on a successful status. Otherwise it stays open so the user can
        // change the fields and save again.
        StripeAPIClient.updateAccount(accountId, params, object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                hideProgressHUD()

                if (response?.isSuccessful ?: false) {
                    finish()
                } else {
                    // Shows the raw error body returned by the server. The fallback text is used
                    // only when there is no body to read.
                    val errorMessage = response?.errorBody()?.string() ?: "Failed to save identify"
                    AlertFactory.showAlert(this@VerifyInformationActivity, "Warning", errorMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                hideProgressHUD()
                var errorMessage = t?.message ?: "Failed to save identify"
                AlertFactory.showAlert(this@VerifyInformationActivity, "Warning", errorMessage)
            }

        })
    }

    /**
     * The picker's month is zero-based, so 1 is added before storing it and writing it into the
     * field. Picking March 7, 1990 gives monthOfYear 2, month 3 and the text "3/7/1990".
     */
    override fun onDateSet(view: com.wdullaer.materialdatetimepicker.date.DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        month = monthOfYear+1
        day = dayOfMonth
        this.year = year
        var date = "" + (monthOfYear+1) + "/" + dayOfMonth + "/" + year
        editBirthday?.setText(date)
    }

    /**
     * Uploads the chosen document images one call per slot, waits until every call has answered,
     * and then saves the account when all four personal ids arrived. onPreExecute runs before
     * doInBackground and fills the path list, and onPostExecute runs after it.
     */
    inner class ImageUploadProcessOperation: AsyncTask<String, Void, String>() {
        /**
         * Paths in slot order, so the list index is also the slot number used to name each file.
         */
        var mPaths = java.util.ArrayList<String>()

        /**
         * Number of slots whose upload has answered or that had no image. Completion callbacks and
         * the waiting loop both touch it, so it is atomic.
         */
        val mUploadedImages = AtomicInteger(0)

        var progressDialog: ProgressDialog? = null

        /**
         * The return value is not used; onPostExecute checks the doc fields instead.
         */
        override fun doInBackground(vararg params: String?): String {
            for (index in 0 until mPaths.size) {
                var path = mPaths[index]
                // An empty path has nothing to upload, so it is counted as done at once; otherwise
                // the wait below could not end while the network is up.
                if (!path.equals("")) {
                    // The name carries the slot index, for example index 2 gives "image2", and the
                    // callbacks use it to pick the doc field for the returned id.
                    var fileName = "image" + index
                    val file = File(path)
                    val fbody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                    val body = MultipartBody.Part.createFormData("file", fileName + ".jpg", fbody)

                    // Slots 4 and 5 (business documents) use the business upload endpoint; slots 0
                    // to 3 use the normal one.
                    if (fileName.equals("image4") || fileName.equals("image5")) {
                        var accountId = FirebaseManager.instance?.ME?.stripeAccountId
                        StripeAPIClient.uploadBusinessImage(accountId, body, object: Callback<StripeService.FileResponse> {
                            override fun onResponse(call: Call<StripeService.FileResponse>?, response: Response<StripeService.FileResponse>?) {
                                if (response?.isSuccessful ?: false) {
                                    if (!TextUtils.isEmpty(response?.body()?.fileId)) {
                                        var fileId = response?.body()?.fileId!!

                                        if (TextUtils.equals(fileName, "image4")) {
                                            doc4 = fileId
                                        } else if (TextUtils.equals(fileName, "image5")) {
                                            doc5 = fileId
                                        }
                                    }
                                }

                                // Logged for every response, successful or not.
                                Log.e("Oops", "error " + response?.body())

                                // Counted whether or not an id came back, so a rejected file does
                                // not stall the wait loop; the missing id is caught in
                                // onPostExecute.
                                mUploadedImages.incrementAndGet()
                            }

                            override fun onFailure(call: Call<StripeService.FileResponse>?, t: Throwable?) {
                                Log.e("Oops", "error " + t?.message)

                                mUploadedImages.incrementAndGet()
                            }

                        })
                    } else {
                        var accountId = FirebaseManager.instance?.ME?.stripeAccountId
                        StripeAPIClient.uploadImage(accountId, body, object: Callback<StripeService.FileResponse> {
                            override fun onResponse(call: Call<StripeService.FileResponse>?, response: Response<StripeService.FileResponse>?) {
                                if (response?.isSuccessful ?: false) {
                                    if (!TextUtils.isEmpty(response?.body()?.fileId)) {
                                        var fileId = response?.body()?.fileId!!

                                        if (TextUtils.equals(fileName, "image0")) {
                                            doc0 = fileId
                                        } else if (TextUtils.equals(fileName, "image1")) {
                                            doc1 = fileId
                                        } else if (TextUtils.equals(fileName, "image2")) {
                                            doc2 = fileId
                                        } else if (TextUtils.equals(fileName, "image3")) {
                                            doc3 = fileId
                                        }
                                    }
                                }

                                Log.e("Oops", "error " + response?.body())

                                mUploadedImages.incrementAndGet()
                            }

                            override fun onFailure(call: Call<StripeService.FileResponse>?, t: Throwable?) {
                                Log.e("Oops", "error " + t?.message)

                                mUploadedImages.incrementAndGet()
                            }

                        })
                    }

                } else {
                    // Counts the empty slot so the total can reach mPaths.size.
                    mUploadedImages.incrementAndGet()
                }
            }

            // Wait for uploading finished
            while(mUploadedImages.get() < mPaths.size) {
                // Keeps checking until every slot is counted. It stops early when the network is
                // gone, so it does not wait forever for calls that may never answer.
                if (Utils.isNetworkAvailable(this@VerifyInformationActivity)) {
                } else {
                    break
                }
            }

            // Reached after all uploads have answered or the network was lost; any upload still
            // running may set its doc field later.
            return ""
        }

        /**
         * Proceeds only when all four personal document ids are set. The business ids doc4 and
         * doc5 are not needed here. If one is missing, it reports a lost connection when there is
         * no network, and otherwise reports a failed upload.
         */
        override fun onPostExecute(result: String) {
            progressDialog?.dismiss()

            if (!TextUtils.isEmpty(doc0) && !TextUtils.isEmpty(doc1) && !TextUtils.isEmpty(doc2) && !TextUtils.isEmpty(doc3)) {
                updateAccount()
            } else {
                // Ids from an earlier attempt stay in doc0..doc3, so a later save can succeed once
                // the missing ones upload.
                if (!Utils.isNetworkAvailable(this@VerifyInformationActivity)) {
                    Utils.checkConnection(this@VerifyInformationActivity)
                } else {
                    AlertFactory.showAlert(this@VerifyInformationActivity, "Warning", "Failed to upload the verification document")
                }
            }
        }

        /**
         * Shows a blocking spinner that cannot be dismissed, then builds the path list from the
         * current picks.
         */
        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@VerifyInformationActivity, ProgressDialog.THEME_HOLO_LIGHT)
            progressDialog?.setMessage("Uploading the identify documents...")
            progressDialog?.setCancelable(false)
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.setIndeterminate(true)
            progressDialog?.show()

            // The order here must match the "image" + index names that the callbacks map to
            // doc0..doc3.
            mPaths.add(uriDoc0)
            mPaths.add(uriDoc1)
            mPaths.add(uriDoc2)
            mPaths.add(uriDoc3)

            var businessType = tvBusinessType?.text?.toString()
            // Business document paths are added only for the Business type, making the list 6 long
            // instead of 4.
            if (TextUtils.equals(businessType, "Business")) {
                mPaths.add(uriDoc4)
                mPaths.add(uriDoc5)
            }

            // Resets the count so the wait loop starts from zero for this run.
            mUploadedImages.set(0)
        }

        override fun onProgressUpdate(vararg values: Void?) {
        }
    }

    /**
     * Dismisses any earlier overlay first, so at most one is tracked and none is left on screen.
     */
    private fun showProgressHUD(text: String) {
        mProgressDialog?.dismiss()
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog!!.show()
    }

    /**
     * Clearing the reference lets the next showProgressHUD start fresh, and makes a repeated hide
     * do nothing.
     */
    private fun hideProgressHUD() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }
}
