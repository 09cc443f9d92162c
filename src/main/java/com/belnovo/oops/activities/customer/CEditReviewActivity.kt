/*
 * Lets the user give a selected user a 1 to 5 star review with an optional title and text, then
 * saves it to Firebase. onCreate reads the reviewed user and a cost from the intent, fills in the
 * profile views and wires every button to onClick. The star buttons set mRate and redraw the stars
 * through setBtnmark, which first turns all of them off with initButton. actionSubmitReview checks
 * mRate, records the review under the user's record and the rate table, then shows a dialog that
 * closes the screen.
 */
package com.belnovo.oops.activities.customer

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.HashMap

class CEditReviewActivity : BaseActivity(), View.OnClickListener {

    /**
     * The user being reviewed, read from the intent; actionSubmitReview changes its counters and
     * star maps in memory.
     */
    var selectedUser: User? = null
    var rate: Rate? = null
    /**
     * Current star count, set to 1 to 5 by the star buttons. It starts at 5, so the screen opens
     * with all stars on; onBackPressed sets it to 0.
     */
    var mRate = 5
    /**
     * Reading this is not a pure check: when it fails it also shows a warning dialog. A star count
     * of 0 is the only case counted as an error.
     */
    private val isValidInformation: Boolean
        get() {
            var countError = 0
            if (this.mRate == 0)
                ++countError
            if (countError > 0) {
                var strMessage = "We detected an error. Help me review your answer and try again."
                if (countError > 1)
                    strMessage = "We detected a few errors. Help me review your answers and try again."

                AlertFactory.showAlert(this, "Warning", strMessage, "Ok", "", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {}

                    override fun onClickNo(dialog: AlertDialog) {}

                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })
                return false
            }
            return true
        }

    var tvField: TextView? = null
    var ivAvatar: ImageView? = null
    var editTitle: EditText? = null
    var editContent: EditText? = null

    var mBtnOne: ImageButton? = null
    var mBtnTwo: ImageButton? = null
    var mBtnThree: ImageButton? = null
    var mBtnFour: ImageButton? = null
    var mBtnFive: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceditreview)

        // Stays 0 when there is no intent or no cost extra.
        var cost = 0
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null)
                this.selectedUser = bundle.getParcelable<User>(IntentExtra.USER_PROFILE)
            cost = intent.getIntExtra(IntentExtra.RIDE_COST, 0)
        }

        // finish() does not stop onCreate, so the lines below still run; that is why selectedUser
        // is read with ?. from here on.
        if (this.selectedUser == null)
            finish()
        if (this.rate == null)
            this.rate = Rate()

        val firebaseManager = FirebaseManager.instance
        val userId = firebaseManager?.getMyUserId()
        val ivBack = findViewById<ImageView>(R.id.ceditreview_back)
        ivBack.setOnClickListener(this)
        val btnDone = findViewById<Button>(R.id.ceditreview_button_submit)
        btnDone.setOnClickListener(this)

        mBtnOne = findViewById<ImageButton>(R.id.ceditreview_rate_one)
        mBtnOne!!.setOnClickListener(this)
        mBtnTwo = findViewById<ImageButton>(R.id.ceditreview_rate_two)
        mBtnTwo!!.setOnClickListener(this)
        mBtnThree = findViewById<ImageButton>(R.id.ceditreview_rate_three)
        mBtnThree!!.setOnClickListener(this)
        mBtnFour = findViewById<ImageButton>(R.id.ceditreview_rate_four)
        mBtnFour!!.setOnClickListener(this)
        mBtnFive = findViewById<ImageButton>(R.id.ceditreview_rate_five)
        mBtnFive!!.setOnClickListener(this)

        this.ivAvatar = findViewById<ImageView>(R.id.ceditreview_avatar)
        val tvCost = findViewById<TextView>(R.id.ceditreview_cost)
        // The cost is divided by 100 before it is shown, e.g. 1250 becomes 12.5 and displays as
        // "$12.50".
        val strCost = String.format("$%.2f", (cost / 100.0).toFloat())
        tvCost.text = strCost

        var tvTitle = findViewById<TextView>(R.id.ceditreview_name)
        tvTitle.text = selectedUser?.name

        var tvCarModel = findViewById<TextView>(R.id.ceditreview_car_model)
        tvCarModel.text = selectedUser?.carModel

        var tvCarNumber = findViewById<TextView>(R.id.ceditreview_car_number)
        tvCarNumber.text = selectedUser?.carNumber

        editTitle = findViewById<EditText>(R.id.ceditreview_title)
        editContent = findViewById<EditText>(R.id.ceditreview_content)

        // Draws the starting stars, all five on because mRate starts at 5.
        setBtnmark(mRate)

        // Falls back to an empty id when no user was passed.
        val selectedUserId = selectedUser?.userId ?: ""
        Utils.loadAvatar(applicationContext, ivAvatar!!, selectedUserId)
    }


    /**
     * Each star button stores its position in mRate and redraws the stars; back and submit hand
     * off to onBackPressed and actionSubmitReview.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ceditreview_back -> onBackPressed()
            R.id.ceditreview_button_submit -> actionSubmitReview()
            R.id.ceditreview_rate_five -> {

                mRate = 5
                setBtnmark(mRate)
            }
            R.id.ceditreview_rate_four -> {

                mRate = 4
                setBtnmark(mRate)
            }
            R.id.ceditreview_rate_one -> {

                mRate = 1
                setBtnmark(mRate)
            }
            R.id.ceditreview_rate_three -> {

                mRate = 3
                setBtnmark(mRate)
            }
            R.id.ceditreview_rate_two -> {

                mRate = 2
                setBtnmark(mRate)
            }
        }
    }

    /**
     * Stops early, showing the warning dialog, if the star count is invalid. Otherwise it adds
     * this review to the user's star map, updates the totals from a fresh read, replaces the
     * reviewer's entry under the rate table and shows the closing dialog.
     */
    fun actionSubmitReview() {
        if (!isValidInformation)
            return

        var firebaseManager = FirebaseManager.instance
        val fromId = firebaseManager?.getMyUserId()

        // The user record lives at TBL_USER/<userId>. Reviews of that user live at
        // TBL_RATE/<userId>, one child per reviewer id.
        var userRef = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER + "/" + selectedUser!!.userId)
        var rateRef = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_RATE + "/" + selectedUser!!.userId)
        val rate = mRate
        // push().key makes a unique key on the client without writing anything. It serves as the
        // entry key in the star map and as the Rate item's rateId.
        val rateId = FirebaseDatabase.getInstance().reference.child(Rate.TABLE_NAME).push().key
        // This changes only the local copy. For example, rate 7 with count 2 plus a 4 star review
        // gives 11 and 3. The stored totals are written by the listener below.
        selectedUser!!.rateCount = selectedUser!!.rateCount + 1
        selectedUser!!.rate = selectedUser!!.rate + rate
        // Adds rateId mapped to the reviewer's id to the map for the chosen star count. It writes
        // only that one child, so other entries in the map stay as they are.
        when (rate) {
            1 -> {
                if (selectedUser?.rateone == null)
                    selectedUser?.rateone = HashMap<String, String>()
                selectedUser?.rateone!!.put(rateId!!, fromId!!)
                userRef.child(DBInfo.USER_RATEONE).child(rateId).setValue(fromId)
            }
            2 -> {
                if (selectedUser?.ratetwo == null)
                    selectedUser?.ratetwo = HashMap<String, String>()
                selectedUser?.ratetwo!!.put(rateId!!, fromId!!)
                userRef.child(DBInfo.USER_RATETWO).child(rateId).setValue(fromId)
            }
            3 -> {
                if (selectedUser?.ratethree == null)
                    selectedUser?.ratethree = HashMap<String, String>()
                selectedUser?.ratethree!!.put(rateId!!, fromId!!)
                userRef.child(DBInfo.USER_RATETHREE).child(rateId).setValue(fromId)
            }
            4 -> {
                if (selectedUser?.ratefour == null)
                    selectedUser?.ratefour = HashMap<String, String>()
                selectedUser?.ratefour!!.put(rateId!!, fromId!!)
                userRef.child(DBInfo.USER_RATEFOUR).child(rateId).setValue(fromId)
            }
            5 -> {
                if (selectedUser?.ratefive == null)
                    selectedUser?.ratefive = HashMap<String, String>()
                selectedUser?.ratefive!!.put(rateId!!, fromId!!)
                userRef.child(DBInfo.USER_RATEFIVE).child(rateId).setValue(fromId)
            }
        }

        // The totals are added to the user's record as it is now, not to the copy this screen got,
        // so reviews written meanwhile are kept; the star map above gets only this review's key.
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // If the user record has no value, it returns without writing totals.
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                val current = dataSnapshot?.getValue(User::class.java) ?: return
                userRef.child(DBInfo.USER_RATE).setValue(current.rate + rate)
                userRef.child(DBInfo.USER_RATECOUNT).setValue(current.rateCount + 1)
            }

            // If the read fails, the totals are not written, but the star map entry above has
            // already been sent.
            override fun onCancelled(databaseError: DatabaseError?) {
            }
        })

        try {
            // Deletes the reviewer's earlier review before the new one is written, so each
            // reviewer has at most one entry under rateRef. The catch also covers the exception
            // thrown when fromId is null.
            rateRef.child(fromId!!).removeValue()
        } catch (e: Exception) {
            Log.e("Error", "Data not found")
        }
        val item = Rate()
        item.rate = rate
        // Strips leading and trailing whitespace, so "  Great  " becomes "Great".
        item.rateTitle = editTitle!!.text.toString().replace("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
        item.rateContent = editContent!!.text.toString().replace("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
        item.userId = fromId!!
        item.time = Utils.getServerLongTime()
        item.rateId = rateId!!

        // setValue replaces the whole node at rateRef/fromId with the new review.
        rateRef.child(fromId).setValue(item)


        // Hides the keyboard before the dialog so it does not cover the dialog.
        hideKeyboard()
        // Every dialog button dismisses the dialog and finishes the activity, so the screen closes
        // whichever one is pressed.
        AlertFactory.showAlertDone(this, "Submit", "Thank you for leaving a review", "Ok", "", object : AlertFactoryClickListener {
            override fun onClickYes(dialog: AlertDialog) {
                dialog.dismiss()
                finish()
            }

            override fun onClickNo(dialog: AlertDialog) {
                dialog.dismiss()
                finish()
            }

            override fun onClickDone(dialog: AlertDialog) {
                dialog.dismiss()
                finish()
            }
        })
    }

    /**
     * Turns all stars off, then turns on the first `rate` of them. For example, 3 lights one, two
     * and three and leaves four and five off. A value of 0 leaves all five off.
     */
    private fun setBtnmark(rate: Int) {
        initButton()

        if (rate >= 1) {
            mBtnOne!!.setBackgroundResource(R.drawable.ic_star_on)
        }
        if (rate >= 2) {
            mBtnTwo!!.setBackgroundResource(R.drawable.ic_star_on)
        }
        if (rate >= 3) {
            mBtnThree!!.setBackgroundResource(R.drawable.ic_star_on)
        }
        if (rate >= 4) {
            mBtnFour!!.setBackgroundResource(R.drawable.ic_star_on)
        }
        if (rate == 5) {
            mBtnFive!!.setBackgroundResource(R.drawable.ic_star_on)
        }
    }

    /**
     * Resets all five stars to the off image so setBtnmark starts from a blank row.
     */
    private fun initButton() {
        mBtnOne!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnTwo!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnThree!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnFour!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnFive!!.setBackgroundResource(R.drawable.ic_star_off)
    }

    override fun onBackPressed() {
        // Sets the star count to 0 before leaving, which isValidInformation treats as an error.
        this.mRate = 0
        hideKeyboard()
        super.onBackPressed()
    }

    fun hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


}
