/*
 * Shows another user's profile and the ratings stored for them, and keeps both up to date from the
 * Firebase Realtime Database. onCreate takes the user parcelled into the launching intent and
 * binds it at once. It then attaches one listener to that user's record and one to their rate
 * node, and each later snapshot either rebinds the header or refills the adapter. The message and
 * report buttons pass the same user object on to the next screen unless checkBanned returns true.
 * Both listeners are detached only in onDestroy, so they stay active for the activity's whole
 * lifetime.
 */
package com.belnovo.oops.activities.rider

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.ReportActivity
import com.belnovo.oops.adapters.RateRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.User
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import java.util.Collections

class RDetailProfileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the user-record query so onDestroy can remove userProfileListener from the same
     * reference it was added to.
     */
    var query: Query? = null
    /**
     * Holds the rate query for the same reason, pairing with rateGetListener.
     */
    var rateQuery: Query? = null
    var recyclerAdapter: RateRecyclerAdapter? = null
    var ivAvatar: CircleImageView? = null
    var tvName: TextView? = null
    var tvCarNumber: TextView? = null
    var tvCarModel: TextView? = null
    var selectedUser: User? = null
    var recyclerView: RecyclerView? = null
    var tvEmpty: TextView? = null

    /**
     * Replaces selectedUser with the database copy on every change, so later edits to the record
     * reach the header. If the record does not exist, the parcelled copy stays in place.
     */
    val userProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (dataSnapshot?.exists()!!) {
                selectedUser = dataSnapshot!!.getValue(User::class.java)!!
                bindData()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    val rateGetListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // The adapter is created in onCreate before getRates attaches this listener. The null
            // branch therefore only shows the empty text.
            if (recyclerAdapter == null) {
                showEmpty(true)
                return
            }

            // Clearing first means a snapshot without data leaves zero items, so refreshRateList
            // switches to the empty text.
            recyclerAdapter?.clear()

            if (!dataSnapshot?.exists()!!) {
                refreshRateList()
                return
            } else {
                val rateList = ArrayList<Rate>()
                // Each child under the user's rate node is read as one Rate. Children that map to
                // null are skipped rather than added.
                for (rateSnapshot in dataSnapshot?.children!!) {
                    val rateItem = rateSnapshot.getValue(Rate::class.java)
                    if (rateItem != null) {
                        rateList.add(rateItem)
                    }
                }

                // The order comes from Rate's own compareTo, so Rate must be Comparable for this
                // call to compile.
                Collections.sort(rateList)
                recyclerAdapter?.setData(rateList)
                refreshRateList()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
            showEmpty(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rdetailprofile)

        val intentBundle = getIntent()?.getExtras()
        if (null != intentBundle) {
            selectedUser = intentBundle.getParcelable(IntentExtra.USER_PROFILE)
        }

        if (selectedUser == null) {
            Toast.makeText(this, "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
        }

        val ivBack = findViewById<ImageView>(R.id.rdetailprofile_back)
        ivBack.setOnClickListener(this)

        val ivReport = findViewById<ImageView>(R.id.rdetailprofile_report)
        ivReport.setOnClickListener(this)

        val vMessage = findViewById<View>(R.id.rdetailprofile_message)
        vMessage.setOnClickListener(this)

        ivAvatar = findViewById(R.id.rdetailprofile_avatar)

        tvCarModel = findViewById(R.id.rdetailprofile_carmodel)
        tvCarNumber = findViewById(R.id.rdetailprofile_carnumber)
        tvName = findViewById(R.id.rdetailprofile_name)

        val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().reference
        // Builds a slash-separated child path from the user table name and the user's id.
        query = mFirebaseDatabaseReference.child(DBInfo.TBL_USER + "/" + selectedUser?.userId)
        query?.addValueEventListener(userProfileListener)

        // Fills the header from the intent copy right away, so it is not blank while the first
        // snapshot is loading.
        bindData()

        recyclerView = findViewById(R.id.rdetailprofile_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        // The adapter must exist before getRates below, because rateGetListener only fills the
        // list when recyclerAdapter is non-null.
        recyclerAdapter = RateRecyclerAdapter(this)
        recyclerView?.adapter = recyclerAdapter

        tvEmpty = findViewById(R.id.rdetailprofile_empty)

        getRates()
    }

    fun bindData() {
        // An empty or null photo URL skips Glide and shows the default image. A URL that fails to
        // load falls back to the same drawable.
        if (!TextUtils.isEmpty(selectedUser?.photoUrl)) {
            Glide.with(this)
                    .load(selectedUser?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        } else {
            ivAvatar?.setImageResource(R.drawable.img_user)
        }

        tvName?.text = selectedUser?.name

        tvCarModel?.text = selectedUser?.carModel

        tvCarNumber?.text = selectedUser?.carNumber
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rdetailprofile_back -> onBackPressed()

            R.id.rdetailprofile_message -> {
                // checkBanned comes from BaseActivity. When it returns true, neither the chat
                // screen nor the report screen opens.
                if (checkBanned()) {
                    return
                }

                val intent = Intent(this, ChatViewActivity::class.java)
                val bundle = Bundle()
                // The chat screen receives the user under CHATVIEW_USER, while the report screen
                // below receives it under USER_PROFILE.
                bundle.putParcelable(IntentExtra.CHATVIEW_USER, selectedUser)
                intent.putExtras(bundle)
                startActivity(intent)
            }

            R.id.rdetailprofile_report -> {
                if (checkBanned()) {
                    return
                }

                val intent = Intent(this, ReportActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable(IntentExtra.USER_PROFILE, selectedUser)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Both listeners are removed before super.onDestroy. Without this, database callbacks
        // would keep firing and writing to this activity's views after it is destroyed.
        query?.removeEventListener(userProfileListener)
        rateQuery?.removeEventListener(rateGetListener)

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back always reports RESULT_CANCELED, so a caller using startActivityForResult never
        // receives data from this screen.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    fun hideKeyboard() {
        // Only a focused view has a window token to hide the keyboard from, so nothing happens
        // when no view has focus.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun getRates() {
        rateQuery = FirebaseDatabase.getInstance().reference.child("/" + DBInfo.TBL_RATE + "/" + selectedUser?.userId)
        rateQuery?.addValueEventListener(rateGetListener)
    }

    /**
     * Keeps exactly one of the empty text and the list visible. The hidden one uses GONE, so it
     * takes no layout space.
     */
    fun showEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            tvEmpty?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            tvEmpty?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    fun refreshRateList() {
        // A null mData makes the size comparison false, so the list is shown rather than the empty
        // text. Only a zero-size list counts as empty.
        if (recyclerAdapter == null || recyclerAdapter?.mData?.size == 0) {
            showEmpty(true)
        } else {
            showEmpty(false)
            recyclerAdapter?.notifyDataSetChanged()
        }
    }
}
