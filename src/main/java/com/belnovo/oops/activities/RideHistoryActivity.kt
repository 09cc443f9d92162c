/*
 * Shows one past booking passed in through the launching Intent. onCreate reads the BookHistory
 * parcelable and the user id, and closes the screen if either is missing. Otherwise it fills in
 * the cost, pickup, delivery and instructions text and asks Utils to load the user's name and
 * avatar. The back button and the system back action both go through onBackPressed, which hides
 * the soft keyboard before leaving.
 */
package com.belnovo.oops.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.utils.Utils

class RideHistoryActivity : BaseActivity(), View.OnClickListener {
    var bookHistory: BookHistory? = null
    var userId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ridehistory)

        if(intent != null) {
            var bundle = intent.extras
            if(bundle != null) {
                bookHistory = bundle.getParcelable(IntentExtra.BOOK_ITEM)
            }

            // getStringExtra gives null when the extra is absent, replacing the empty-string
            // default of userId.
            userId = intent.getStringExtra(IntentExtra.USER_ID_EXTRA)
        }

        // TextUtils.isEmpty treats null and "" alike, so one test covers a missing or blank id;
        // the return keeps the view setup below from running on a finishing activity.
        if(bookHistory == null || TextUtils.isEmpty(userId)) {
            finish()
            return
        }

        var ivBack = findViewById(R.id.ridehistory_back) as ImageView
        ivBack.setOnClickListener(this)

        var ivAvatar = findViewById(R.id.ridehistory_avatar) as ImageView

        var tvCost = findViewById(R.id.ridehistory_cost) as TextView
        // Formats to two decimals with a dollar sign, so a cost of 12.5 shows as "$12.50".
        tvCost.setText(String.format("$%.2f", bookHistory?.cost))

        var tvPickup = findViewById(R.id.ridehistory_pick_text) as TextView
        tvPickup.setText(bookHistory?.pickup?.name)

        var tvDelivery = findViewById(R.id.ridehistory_delivery_text) as TextView
        tvDelivery.setText(bookHistory?.delivery?.name)

        var tvInstructions = findViewById(R.id.ridehistory_instructions) as TextView
        tvInstructions.setText(bookHistory?.instructions)

        var tvTitle = findViewById(R.id.ridehistory_name) as TextView
        // The !! relies on the isEmpty check above having already rejected a null id.
        Utils.loadName(applicationContext, tvTitle, userId!!, "")
        Utils.loadAvatar(applicationContext, ivAvatar, userId!!)
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.ridehistory_back -> {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        hideKeyboard()
        super.onBackPressed()
    }

    /**
     * Acts only when some view holds focus, because its window token is what the input method
     * manager needs to close the keyboard.
     */
    fun hideKeyboard() {
        val view = currentFocus
        if(view != null) {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
