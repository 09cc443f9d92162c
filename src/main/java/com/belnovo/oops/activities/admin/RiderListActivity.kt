/*
 * Lists accepted riders from the Firebase user table in two tabs, split by whether they are
 * banned. A value listener on a query filtered by rider type rebuilds riderArrays on each change
 * and then calls refreshRiders. refreshRiders filters that cached list by the selected tab into
 * the adapter, switches between the list and the empty-state text, and sorts. Changing tabs reuses
 * the cache without a new query. The listener is attached in onCreate and detached in onDestroy,
 * and tapping a row opens DriverViewActivity with that rider.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.adapters.UserRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.util.ArrayList
import java.util.Collections

class RiderListActivity : AppCompatActivity(), View.OnClickListener, UserRecyclerAdapter.OnSelectItemListener {

    /**
     * Holds every accepted rider from the latest snapshot, banned or not, so that each tab can be
     * rebuilt from it locally.
     */
    var riderArrays = ArrayList<User>()

    var mTabLayout: TabLayout? = null
    var tvEmpty: TextView? = null
    var recyclerView: RecyclerView? = null
    var recyclerAdapter: UserRecyclerAdapter? = null
    var query: Query? = null
    /**
     * Position of the selected tab: 1 means banned riders, and any other value means active ones.
     */
    var userTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_riders)

        val ivBack = findViewById<ImageView>(R.id.adminriders_back)
        ivBack.setOnClickListener(this)

        tvEmpty = findViewById(R.id.adminriders_empty)
        recyclerView = findViewById(R.id.adminriders_recyclerview)
        recyclerAdapter = UserRecyclerAdapter(this)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = recyclerAdapter
        recyclerAdapter?.setOnSelectItemListener(this)

        mTabLayout = findViewById(R.id.adminriders_tablayout)
        mTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                userTab = tab.position
                refreshRiders()
            }
        })
        // This runs before the query is attached, so any refresh it triggers works on the
        // still-empty riderArrays.
        mTabLayout?.getTabAt(0)?.select()

        val ref = FirebaseDatabase.getInstance().reference
        // Matches users whose type child equals USER_RIDER; acceptance and ban status are filtered
        // on the device.
        query = ref.child(DBInfo.TBL_USER).orderByChild(DBInfo.USER_TYPE).equalTo(UserType.USER_RIDER)
        // A value listener first delivers the current data and then fires again on every change,
        // which keeps the list live.
        query?.addValueEventListener(riderListener)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.adminriders_back -> onBackPressed()
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Removal needs the same riderListener instance that was added; otherwise callbacks keep
        // arriving after the screen is gone.
        query?.removeEventListener(riderListener)
        super.onDestroy()
    }

    /**
     * Kept as a property so that onCreate and onDestroy pass the same object to add and remove.
     */
    val riderListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // Each snapshot holds the full result, so the cache is emptied first to replace it
            // rather than append duplicates.
            riderArrays.clear()
            recyclerAdapter?.clear()

            // A null snapshot throws here. A snapshot with no matching children leaves riderArrays
            // empty, so refreshRiders shows the empty-state text.
            if (dataSnapshot?.exists()!!) {
                for (userItem in dataSnapshot.children) {
                    val user = userItem?.getValue(User::class.java)
                    // Only accepted riders are cached; for example, three riders with one not
                    // accepted leaves two.
                    if (user != null && user.accepted) {
                        riderArrays.add(user)
                    }
                }
                refreshRiders()
            } else {
                refreshRiders()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

        }
    }

    /**
     * The tapped User is parcelled under USER_PROFILE for the next screen to read.
     */
    override fun onSelectItem(userId: String, user: User) {
        val intent = Intent(this, DriverViewActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable(IntentExtra.USER_PROFILE, user)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun refreshRiders() {
        recyclerAdapter?.clear()

        // Tab 1 lists banned riders, the other tab the active ones
        if (userTab == 1) {
            for (user in riderArrays) {
                if (user.banned) {
                    recyclerAdapter?.addUser(user)
                }
            }
        } else {
            for (user in riderArrays) {
                if (!user.banned) {
                    recyclerAdapter?.addUser(user)
                }
            }
        }

        // This counts only what passed the tab filter, so a tab with no riders shows the empty
        // text even when the other tab has some.
        if (recyclerAdapter?.mData?.size == 0) {
            recyclerView?.visibility = View.GONE
            tvEmpty?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            tvEmpty?.visibility = View.GONE
        }

        // Sorts by User's own compareTo, after all adds and before the notify, so the redraw shows
        // the sorted order.
        Collections.sort(recyclerAdapter?.mData)
        recyclerAdapter?.notifyDataSetChanged()
    }
}
