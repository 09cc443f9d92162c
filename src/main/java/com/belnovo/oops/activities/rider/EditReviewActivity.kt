/*
 * The screen lets the user whose id comes from FirebaseManager's getMyUserId write or edit a star
 * review of another user and store it in the Firebase Realtime Database. onCreate reads the
 * reviewed user and an optional earlier Rate from the intent, then fills the stars, title and
 * content. It also subscribes userListener, which keeps that user's stored rating sum and count
 * current until onDestroy unsubscribes it. Star taps set mRate and redraw through setBtnmark.
 * Submit runs isValidInformation, then adjusts the sum and count, moves the review's key between
 * per-star maps, and replaces the reviewer's entry in the rate table before finishing.
 */
package com.belnovo.oops.activities.rider

import android.content.Context
import android.os.Bundle
import android.text.Selection
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.app.AlertDialog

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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class EditReviewActivity : BaseActivity(), View.OnClickListener  {
    var tvField: TextView? = null
    var editTitle: EditText? = null
    var editContent: EditText? = null

    /**
     * mRate is the star choice, 0 to 5, where 0 means nothing is chosen. mPreviousRate keeps the
     * passed review's stars, and a value above 0 makes submit treat the review as an edit.
     */
    var mRate:Int = 0
    var mPreviousRate:Int = 0
    var selectedUser: User? = null
    var rate: Rate? = null

    var mBtnOne: ImageButton? = null
    var mBtnTwo: ImageButton? = null
    var mBtnThree: ImageButton? = null
    var mBtnFour: ImageButton? = null
    var mBtnFive: ImageButton? = null

    var ivAvatar: ImageView? =null
    var userRef: DatabaseReference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editreview)

        // Both extras are optional at this point. Only a missing user ends the screen, because the
        // rest of onCreate dereferences selectedUser with !!.
        if (intent != null) {
            val reviewExtras = intent.extras
            if (reviewExtras != null) {
                this.selectedUser = reviewExtras.getParcelable(IntentExtra.USER_PROFILE)
                this.rate = reviewExtras.getParcelable(IntentExtra.USER_RATE)
            }
        }
        if (this.selectedUser == null) {
            finish()
            return
        }
        // With no earlier review, a fresh Rate supplies the starting stars, title and content.
        if (this.rate == null) {
            this.rate = Rate()
        }
        val fbManager = FirebaseManager.instance
        fbManager?.getMyUserId()

        // This is captured before any tap, so submit can still remove the old rating after mRate
        // changes.
        mPreviousRate = rate!!.rate
        mRate = mPreviousRate

        // Back
        val ivBack = findViewById(R.id.editreview_back) as ImageView
        ivBack.setOnClickListener(this)

        // Click Done to submit review
        val btnDone = findViewById(R.id.editreview_button_submit) as Button
        btnDone.setOnClickListener(this)

        mBtnOne = findViewById(R.id.editreview_rate_one) as ImageButton
        mBtnOne!!.setOnClickListener(this)

        mBtnTwo = findViewById(R.id.editreview_rate_two) as ImageButton
        mBtnTwo!!.setOnClickListener(this)

        mBtnThree = findViewById(R.id.editreview_rate_three) as ImageButton
        mBtnThree!!.setOnClickListener(this)

        mBtnFour = findViewById(R.id.editreview_rate_four) as ImageButton
        mBtnFour!!.setOnClickListener(this)

        mBtnFive = findViewById(R.id.editreview_rate_five) as ImageButton
        mBtnFive!!.setOnClickListener(this)

        // setup avatar
        ivAvatar = findViewById(R.id.editreview_avatar) as ImageView

        // name
        val tvName = findViewById(R.id.editreview_name) as TextView
        tvName.text = selectedUser!!.name

        editTitle = findViewById(R.id.editreview_title) as EditText
        editContent = findViewById(R.id.editreview_content) as EditText
        // This must run after all five star buttons are assigned, because initButton dereferences
        // each of them with !!.
        setBtnmark(mRate)
        editTitle!!.setText(rate!!.rateTitle)
        editContent!!.setText(rate!!.rateContent)

        val spanTitle = editTitle!!.text
        // This puts the cursor at the end of any prefilled title.
        Selection.setSelection(spanTitle, editTitle!!.text.length)
        editTitle!!.requestFocus()

        // Load avatar
        Utils.loadAvatar(applicationContext, ivAvatar!!, selectedUser!!.userId)

        // Keeps the sum and count current while the screen is open, so a review stored meanwhile
        // is kept on submit.
        userRef = FirebaseDatabase.getInstance().reference.child("${DBInfo.TBL_USER}/${selectedUser!!.userId}")
        userRef!!.addValueEventListener(userListener)
    }

    override fun onDestroy() {
        userRef?.removeEventListener(userListener)
        super.onDestroy()
    }

    /**
     * Only rate and rateCount are copied from each snapshot. A null snapshot or value is ignored,
     * and onCancelled does nothing, so the last values received stay in place.
     */
    val userListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            val user = dataSnapshot?.getValue(User::class.java) ?: return
            selectedUser!!.rate = user.rate
            selectedUser!!.rateCount = user.rateCount
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    /**
     * Back and submit delegate to their methods. Each star button sets mRate to its position and
     * redraws all five stars.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.editreview_back -> onBackPressed()
            R.id.editreview_button_submit -> actionSubmitReview()
            R.id.editreview_rate_one -> {
                mRate = 1
                setBtnmark(mRate)
            }
            R.id.editreview_rate_two -> {
                mRate = 2
                setBtnmark(mRate)
            }
            R.id.editreview_rate_three -> {
                mRate = 3
                setBtnmark(mRate)
            }
            R.id.editreview_rate_four -> {
                mRate = 4
                setBtnmark(mRate)
            }
            R.id.editreview_rate_five -> {
                mRate = 5
                setBtnmark(mRate)
            }
        }
    }

    /**
     * Each of three checks adds one error: title too short, content too short, or no star chosen.
     * Any error shows a warning dialog and yields false, so every read of this property can open a
     * dialog.
     */
    private val isValidInformation: Boolean
        get(){
            var errorsCount = 0

            // All whitespace is removed before measuring. For example, "ab cd e" becomes "abcde",
            // whose length of 5 is under 6 and fails.
            val title = editTitle!!.text.toString().replace("\\s+".toRegex(), "")
            if (TextUtils.isEmpty(title) || title.length < 6) {
                errorsCount++
            }
            val content = editContent!!.text.toString().replace("\\s+".toRegex(), "")
            if (TextUtils.isEmpty(content) || content.length < 6) {
                errorsCount++
            }
            if (mRate == 0) {
                errorsCount++
            }
            if (errorsCount > 0) {
                var message: String
                if (errorsCount == 1) {
                    message = "We detected an error. Help me review your answer and try again."
                } else
                    message = "We detected a few errors. Help me review your answers and try again."
                AlertFactory.showAlert(this@EditReviewActivity, "Warning",
                        message, "Ok", "", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                    }
                    override fun onClickNo(dialog: AlertDialog) {
                    }
                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })
                return false
            }

            return true
        }

    /**
     * Worked example with a stored sum of 12 over 3 reviews. Editing a 2 into a 4 gives count
     * 3+1-1=3 and sum 12+4-2=14. A new 4-star review gives count 4 and sum 16.
     */
    fun actionSubmitReview() {
        if(isValidInformation){
            val fbManager = FirebaseManager.instance
            val dbUserId = fbManager?.getMyUserId()
            val firebaseUser = FirebaseDatabase.getInstance().getReference().child("${DBInfo.TBL_USER}/${selectedUser!!.userId}")
            val tblUserRate = FirebaseDatabase.getInstance().getReference().child("${DBInfo.TBL_RATE}/${selectedUser!!.userId}")

            val previousRate = mPreviousRate
            val currentRate = mRate

            // A new push key serves both as this review's rateId and as its key in the per-star map.
            val newRateId = FirebaseDatabase.getInstance().reference.child(Rate.TABLE_NAME).push().key
            // The new rating is always added first. The edit branch below then takes the old one
            // back out, leaving the count unchanged for an edit.
            selectedUser!!.rateCount += 1
            selectedUser!!.rate += currentRate
            // An edited review replaces its earlier rating: that rating leaves the sum and count,
            // and its key leaves its star map.
            if (previousRate > 0) {
                selectedUser!!.rateCount -= 1
                selectedUser!!.rate -= previousRate
                // previousRate picks its map by index: 1 selects USER_RATEONE and 5 selects
                // USER_RATEFIVE. The old review's rateId is removed from that map.
                firebaseUser.child(listOf(DBInfo.USER_RATEONE, DBInfo.USER_RATETWO, DBInfo.USER_RATETHREE, DBInfo.USER_RATEFOUR, DBInfo.USER_RATEFIVE)[previousRate - 1]).child(rate!!.rateId).removeValue()
            }

            // Only the map for the chosen star count gets the new key, mapped to the reviewer's
            // id; only that entry is written, so the entries of other reviews stay.
            when (currentRate) {
                // The cases cover 1 to 5, and validation has already ruled out 0. A null push key
                // or null user id throws at the !! here, before anything is written to the star
                // map.
                1 -> {
                    // The map is created on first use, because the reviewed user may have no
                    // entries yet for this star count.
                    if (selectedUser!!.rateone == null) {
                        selectedUser!!.rateone = HashMap<String, String>()
                    }
                    selectedUser!!.rateone!!.put(newRateId!!, dbUserId!!)
                    firebaseUser.child(DBInfo.USER_RATEONE).child(newRateId).setValue(dbUserId)
                }

                2 -> {
                    if(selectedUser!!.ratetwo == null){
                        selectedUser!!.ratetwo = HashMap<String, String>()
                    }
                    selectedUser!!.ratetwo!!.put(newRateId!!, dbUserId!!)
                    firebaseUser.child(DBInfo.USER_RATETWO).child(newRateId).setValue(dbUserId)
                }

                3 -> {
                    if(selectedUser!!.ratethree == null){
                        selectedUser!!.ratethree = HashMap<String, String>()
                    }
                    selectedUser!!.ratethree!!.put(newRateId!!, dbUserId!!)
                    firebaseUser.child(DBInfo.USER_RATETHREE).child(newRateId).setValue(dbUserId)
                }

                4 -> {
                    if(selectedUser!!.ratefour == null){
                        selectedUser!!.ratefour = HashMap<String, String>()
                    }
                    selectedUser!!.ratefour!!.put(newRateId!!, dbUserId!!)
                    firebaseUser.child(DBInfo.USER_RATEFOUR).child(newRateId).setValue(dbUserId)
                }

                5 -> {
                    if(selectedUser!!.ratefive == null){
                        selectedUser!!.ratefive = HashMap<String, String>()
                    }
                    selectedUser!!.ratefive!!.put(newRateId!!, dbUserId!!)
                    firebaseUser.child(DBInfo.USER_RATEFIVE).child(newRateId).setValue(dbUserId)
                }
            }
            // The sum and count are sent as two separate writes, built from the in-memory values
            // that userListener last refreshed.
            firebaseUser.child(DBInfo.USER_RATE).setValue(selectedUser!!.rate)
            firebaseUser.child(DBInfo.USER_RATECOUNT).setValue(selectedUser!!.rateCount)

            try{
                // This clears the reviewer's earlier entry, and the same key is written again
                // below. As a result, each reviewer holds at most one review per reviewed user.
                // The catch covers only exceptions thrown synchronously by this call.
                tblUserRate.child(dbUserId!!).removeValue()
            }catch (e: Exception){
                Log.e("Error","Data not found")}

            //update review
            val review = Rate()
            review.rate = currentRate
            // Only leading and trailing whitespace is trimmed, and inner spaces are kept. This
            // differs from validation, which ignored all whitespace.
            review.rateTitle = editTitle!!.text.toString().replaceFirst("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
            review.rateContent = editContent!!.text.toString().replaceFirst("^\\s*".toRegex(), "").replace("\\s++$".toRegex(), "")
            review.userId = dbUserId!!
            // The timestamp comes from Utils.getServerLongTime rather than from the review's
            // earlier time.
            review.time = Utils.getServerLongTime()
            review.rateId = newRateId!!
            tblUserRate.child(dbUserId).setValue(review)
            hideKeyboard()
            // The screen closes right after the writes are issued; their completion is not
            // awaited.
            finish()
        }
    }

    /**
     * All stars are switched off first, then the first rate stars are switched on. For example, 3
     * lights one, two and three, and 0 leaves all five off.
     */
    private fun setBtnmark(rate:Int) {
        this.initButton()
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

    private fun initButton() {
        mBtnOne!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnTwo!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnThree!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnFour!!.setBackgroundResource(R.drawable.ic_star_off)
        mBtnFive!!.setBackgroundResource(R.drawable.ic_star_off)
    }

    /**
     * Leaving this way only clears mRate and hides the keyboard; nothing is written to the
     * database.
     */
    override fun onBackPressed() {
        mRate = 0
        hideKeyboard()
        super.onBackPressed()
    }

    /**
     * This does nothing when no view has focus, since there is then no window token to pass.
     */
    fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
