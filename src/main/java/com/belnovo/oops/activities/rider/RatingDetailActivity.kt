/*
 * Shows the ratings stored for one user passed in through the intent, and can open a review editor
 * for that user. onCreate reads the user, sets the edit button's visibility, builds the list, then
 * calls getRates, which attaches a live listener on that user's rate node. Each change clears the
 * adapter, loads and sorts the entries, and refreshRateList chooses between the empty text and the
 * list. onDestroy detaches that listener, and actionRateView reads the current user's own rate
 * once before opening EditReviewActivity.
 */
package com.belnovo.oops.activities.rider

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.adapters.RateRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.util.Collections

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class RatingDetailActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null if the intent carries no USER_PROFILE; code after the check in onCreate relies on
     * it being set.
     */
    private var selectedUser: User? = null
    private lateinit var tvField: TextView
    private lateinit var ivAvatar: ImageView
    private lateinit var ivAvatarBackground: ImageView
    private lateinit var ratingBar: MaterialRatingBar
    private var tvEmpty: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var recyclerAdapter: RateRecyclerAdapter? = null
    /**
     * Query and listener are kept as a pair so onDestroy can detach exactly the listener that
     * getRates attached.
     */
    private var rateQuery: Query? = null
    private var rateListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ratingdetail)

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                selectedUser = bundle.getParcelable<User>(IntentExtra.USER_PROFILE)
            }
        }

        // Returning here skips getRates, so rateListener stays null and the removal in onDestroy
        // does nothing.
        if (selectedUser == null) {
            finish()
            return
        }

        val ivBack = findViewById<ImageView>(R.id.ratingdetail_back)
        ivBack.setOnClickListener(this)

        val ivEdit = findViewById<ImageView>(R.id.ratingdetail_edit)
        ivEdit.setOnClickListener(this)
        // Edit is hidden on the current user's own profile, and for a customer viewing someone
        // else. For example, a non-customer viewing another user sees it; if ME is null, the
        // customer check is false, so it is shown for other users.
        if (!selectedUser!!.userId.equals(FirebaseManager.instance?.getMyUserId()) && UserType.USER_CUSTOMER.equals(FirebaseManager.instance?.ME?.userType)) {
            ivEdit.visibility = View.GONE
        } else if (selectedUser!!.userId.equals(FirebaseManager.instance?.getMyUserId())) {
            ivEdit.visibility = View.GONE
        } else {
            ivEdit.visibility = View.VISIBLE
        }

        recyclerView = findViewById(R.id.ratingdetail_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerAdapter = RateRecyclerAdapter(this)
        recyclerView?.adapter = recyclerAdapter

        tvEmpty = findViewById(R.id.ratingdetail_empty)

        getRates()
    }

    override fun onDestroy() {
        // Detaching here stops later database changes from calling back into views that are being
        // destroyed.
        rateListener?.let { rateQuery?.removeEventListener(it) }
        super.onDestroy()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ratingdetail_back -> {
                onBackPressed()
            }
            R.id.ratingdetail_edit -> {
                actionRateView()
            }
        }
    }

    fun actionRateView() {
        // Points at the single rate the current user left for the selected user.
        val ref = FirebaseDatabase.getInstance().reference
                .child(DBInfo.TBL_RATE + "/" + selectedUser?.userId + "/" + FirebaseManager.instance?.getMyUserId())

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                val intent = Intent(this@RatingDetailActivity, EditReviewActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable(IntentExtra.USER_PROFILE, selectedUser)

                // A stored rate is added as USER_RATE; when none exists, only USER_PROFILE is
                // sent.
                if (dataSnapshot?.exists()!!) {
                    val rate = dataSnapshot?.getValue(Rate::class.java)
                    bundle.putParcelable(IntentExtra.USER_RATE, rate)
                }
                intent.putExtras(bundle)
                startActivity(intent)
            }

            // On a failed read nothing is started, so the tap has no visible effect.
            override fun onCancelled(databaseError: DatabaseError?) {

            }
        })
    }

    fun getRates() {
        val ref = FirebaseDatabase.getInstance().reference
                .child("/" + DBInfo.TBL_RATE + "/" + selectedUser?.userId)

        // This listener stays attached until onDestroy, so it runs on every change under the
        // selected user's rate node and rebuilds the whole list each time.
        rateQuery = ref
        rateListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // With no adapter there is nowhere to show rates, so only the empty text appears.
                if (recyclerAdapter == null) {
                    showEmpty(true)
                } else {
                    // Clearing first keeps entries from the previous snapshot from staying next to
                    // the new ones.
                    recyclerAdapter?.clear()

                    // When the node is missing, refreshRateList decides from the adapter's data
                    // after the clear.
                    if (dataSnapshot?.exists()!! == false) {
                        refreshRateList()
                    } else {
                        val rateList = ArrayList<Rate>()
                        for (data in dataSnapshot?.children!!) {
                            val rate = data.getValue(Rate::class.java)
                            // Children that do not map to a Rate come back as null and are
                            // skipped.
                            if (rate != null) {
                                rateList.add(rate)
                            }
                        }

                        // Order follows Rate's own compareTo.
                        Collections.sort(rateList)
                        recyclerAdapter?.setData(rateList)

                        // Called after setData so the empty check sees the new list.
                        refreshRateList()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                // A cancelled or denied read shows the empty text instead of the list.
                showEmpty(true)
            }
        })
    }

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
        // If mData is null, the size check compares null with 0 and is false, so the list is shown
        // rather than the empty text.
        if (recyclerAdapter == null || recyclerAdapter?.mData?.size == 0) {
            showEmpty(true)
        } else {
            showEmpty(false)
            recyclerAdapter?.notifyDataSetChanged()
        }
    }
}
