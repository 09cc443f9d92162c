/*
 * Shows customer users from the Firebase user table in a two-tab list split by the banned flag.
 * onCreate wires the views and adapter, selects the first tab, then attaches a listener to a query
 * that keeps only users whose type is the customer type. Each snapshot replaces the customerArrays
 * cache, and refreshCustomers refills the adapter from that cache for the current tab, so
 * switching tabs re-filters without querying again. Tapping a user opens UserViewActivity, and
 * onDestroy detaches the listener.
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

import java.util.Collections

class CustomerListActivity : AppCompatActivity(), View.OnClickListener, UserRecyclerAdapter.OnSelectItemListener {

    var recyclerView: RecyclerView? = null
    var recyclerAdapter: UserRecyclerAdapter? = null
    var mTabLayout : TabLayout? = null
    /**
     * Holds every customer from the latest snapshot; refreshCustomers only filters this cache.
     */
    var customerArrays = arrayListOf<User>()
    var query: Query? = null
    /**
     * Position of the selected tab, set by the tab listener and read by refreshCustomers.
     */
    var userTab = 0
    var tvEmpty : TextView? = null
    val customerListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            customerArrays.clear()
            recyclerAdapter?.clear()

            // A snapshot with no matching users still calls refreshCustomers, so the cleared list
            // shows the empty text.
            if (dataSnapshot?.exists()!!) {
                for (userItem in dataSnapshot.children) {
                    // Children that cannot be read as a User give null and are skipped.
                    val user = userItem?.getValue(User::class.java)
                    user?.let {
                        customerArrays.add(it)
                    }
                }

                refreshCustomers()
            } else {
                refreshCustomers()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_customers)

        val ivBack = findViewById<ImageView>(R.id.admincustomers_back)
        ivBack.setOnClickListener(this)

        tvEmpty = findViewById(R.id.admincustomers_empty)

        recyclerView = findViewById(R.id.admincustomers_recyclerview)
        recyclerAdapter = UserRecyclerAdapter(this)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = recyclerAdapter
        recyclerAdapter?.setOnSelectItemListener(this)

        mTabLayout = findViewById(R.id.admincustomers_tablayout)
        mTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                userTab = tab.position
                refreshCustomers()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // This runs before the query listener is attached, so any refresh it triggers works on the
        // still empty cache.
        mTabLayout?.getTabAt(0)?.select()

        // equalTo needs the matching orderByChild, so users are filtered on their type child equal
        // to the customer constant.
        query = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER)
            .orderByChild(DBInfo.USER_TYPE)
            .equalTo(UserType.USER_CUSTOMER)
        query?.addValueEventListener(customerListener)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.admincustomers_back -> onBackPressed()
        }
    }

    override fun onDestroy() {
        // Detaching stops snapshots from reaching this activity after it is destroyed.
        query?.removeEventListener(customerListener)
        super.onDestroy()
    }

    override fun onSelectItem(userId: String, user: User) {
        val intent = Intent(this, UserViewActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable(IntentExtra.USER_PROFILE, user)
        intent.putExtras(bundle)

        startActivity(intent)
    }

    fun refreshCustomers() {
        // The adapter is cleared first so repeated calls replace the rows instead of adding
        // duplicates.
        recyclerAdapter?.clear()

        // Tab 1 lists banned customers, the other tab the active ones
        if (userTab == 1) {
            for (item in customerArrays) {
                if (item.banned) {
                    recyclerAdapter?.addUser(item)
                }
            }
        } else {
            for (item in customerArrays) {
                if (!item.banned) {
                    recyclerAdapter?.addUser(item)
                }
            }
        }

        // For example, if every cached customer is banned and tab 0 is selected, no rows are
        // added, the size is 0 and only the empty text is shown.
        if (recyclerAdapter?.mData?.size == 0) {
            recyclerView?.visibility = View.GONE
            tvEmpty?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            tvEmpty?.visibility = View.GONE
        }

        // Sorting uses User's natural ordering on the adapter's list, and notifyDataSetChanged
        // then redraws the rows in that order.
        Collections.sort(recyclerAdapter?.mData)
        recyclerAdapter?.notifyDataSetChanged()
    }
}
