/*
 * Lists every report in the database for an admin and opens a detail screen for the one tapped.
 * onCreate wires the RecyclerView to a ReportRecyclerAdapter and attaches reportListener to the
 * reports node, ordered by priority, so the list rebuilds on each change until onDestroy detaches
 * it. Each snapshot is turned into Report objects in reportArrays, and refreshReports pushes them
 * to the adapter and switches between the list and the empty-state text. Selecting an item shows a
 * progress HUD, reads that user's record once, and starts ReportViewActivity with the report and
 * user as parcelable extras.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.adapters.ReportRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Report
import com.belnovo.oops.models.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD
import java.util.ArrayList

class ReportedListActivity : AppCompatActivity(), View.OnClickListener, ReportRecyclerAdapter.OnSelectItemListener {

    var recyclerView: RecyclerView? = null
    var tvEmpty: TextView? = null
    var recyclerAdapter: ReportRecyclerAdapter? = null
    var query: Query? = null
    var mProgressDialog: ProgressHUD? = null
    var isOpenUser: Boolean = false
    /**
     * Holds the Reports parsed from the latest snapshot. onDataChange clears and refills it, and
     * refreshReports hands it to the adapter.
     */
    var reportArrays: ArrayList<Report> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_reported)

        val ivBack = findViewById<ImageView>(R.id.adminreport_back)
        ivBack.setOnClickListener(this)

        tvEmpty = findViewById<TextView>(R.id.adminreport_empty)
        recyclerView = findViewById<RecyclerView>(R.id.adminreport_recyclerview)

        recyclerAdapter = ReportRecyclerAdapter(this)
        recyclerView?.setLayoutManager(LinearLayoutManager(this))
        recyclerView?.setAdapter(recyclerAdapter)
        recyclerAdapter?.setOnSelectItemListener(this)

        val database = FirebaseDatabase.getInstance()
        val databaseReference = database.getReference()
        // addValueEventListener delivers the current data first and then again on every change, so
        // onDestroy must remove this same listener from this same query.
        query = databaseReference.child(DBInfo.TBL_REPORTS).orderByPriority()
        query?.addValueEventListener(reportListener)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.adminreport_back -> {
                onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        query?.removeEventListener(reportListener)
        // A user fetch may still be pending; its HUD must not outlive the activity.
        hideProgressDialog()
        super.onDestroy()
    }

    /**
     * Kept as a property so that onCreate and onDestroy register and remove the same instance.
     */
    val reportListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            reportArrays.clear()
            recyclerAdapter?.clear()
            if (dataSnapshot!!.exists()) {
                for (snapshot in dataSnapshot.children) {
                    // A child that does not map to a Report yields null and is skipped rather than
                    // added.
                    val report = snapshot?.getValue(Report::class.java)
                    if (report != null) {
                        reportArrays.add(report)
                    }
                }
                refreshReports()
            } else {
                // The reports node is absent. reportArrays was cleared above, so this shows the
                // empty-state text.
                refreshReports()
            }
        }

        // A cancelled read leaves the current list and its visibility unchanged.
        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    fun refreshReports() {
        // Clears the adapter again before setData because refreshReports can also be called on its
        // own. For example, with two reports parsed the list shows and tvEmpty hides, and with
        // zero it is the reverse.
        recyclerAdapter?.clear()
        recyclerAdapter?.setData(reportArrays)
        if (reportArrays.size == 0) {
            recyclerView?.visibility = View.GONE
            tvEmpty?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            tvEmpty?.visibility = View.GONE
        }
        recyclerAdapter?.notifyDataSetChanged()
    }

    fun showProgressDialog(text: String) {
        // Dismisses any HUD already showing so that a second tap does not stack dialogs, then
        // keeps the new one in mProgressDialog for hideProgressDialog to close.
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = ProgressHUD.show(this, text, true)
        mProgressDialog?.show()
    }

    fun hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        // Nulling the field turns later calls, such as the one in onDestroy, into no-ops.
        mProgressDialog = null
    }

    override fun onSelectItem(userId: String, report: Report) {
        showProgressDialog("Loading...")
        isOpenUser = true

        // Reads TBL_USER/<userId>, using the id the adapter passes with the selected report.
        val ref = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_USER).child(userId)
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                hideProgressDialog()
                isOpenUser = false
                // A missing user node, or one that does not map to User, opens nothing; the HUD
                // has already been hidden.
                if (dataSnapshot!!.exists()) {
                    val user = dataSnapshot.getValue(User::class.java)
                    if (user != null) {
                        val intent = Intent(this@ReportedListActivity, ReportViewActivity::class.java)
                        val bundle = Bundle()
                        bundle.putParcelable(IntentExtra.REPORT_ITEM, report)
                        bundle.putParcelable(IntentExtra.USER_PROFILE, user)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                hideProgressDialog()
                isOpenUser = false
            }
        }
        // A single-value read fires one callback and then detaches itself, so no removal is
        // needed. Both callbacks hide the HUD and reset isOpenUser.
        ref.addListenerForSingleValueEvent(listener)
    }
}
