/*
 * Lists rider applicants still awaiting a decision and opens the applicant view for a tapped
 * entry. onCreate builds a query for users whose type is rider. Each onResume shows a progress HUD
 * and runs that query once, so the list reloads whenever the screen returns to the front.
 * riderListener keeps only riders that are neither accepted nor declined and collects them in
 * riderArrays. It then calls refreshRiders, which hands them to the adapter, sorts them and
 * switches between the list and the empty text.
 */
package com.belnovo.oops.activities.admin

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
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
import com.belbezo.android.ProgressHUD

import java.util.Collections

class ApplicantListActivity : AppCompatActivity(), View.OnClickListener, UserRecyclerAdapter.OnSelectItemListener {
    var mProgressDialog: ProgressHUD? = null

    // Components
    var recyclerView: RecyclerView? = null
    var recyclerAdapter: UserRecyclerAdapter? = null

    var tvEmpty: TextView? = null

    // Database references
    var query: Query? = null

    /**
     * Holds the filtered applicants from the latest load; it is cleared at the start of each
     * onDataChange, so a reload does not duplicate entries.
     */
    var riderArrays: ArrayList<User> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_applicants)

        val ivBack = findViewById(R.id.adminapplicants_back) as ImageView
        ivBack.setOnClickListener(this)
        tvEmpty = findViewById(R.id.adminapplicants_empty) as TextView

        recyclerView = findViewById(R.id.adminapplicants_recyclerview) as RecyclerView
        recyclerAdapter = UserRecyclerAdapter(this)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = recyclerAdapter

        recyclerAdapter?.setOnSelectItemListener(this)

        val db = FirebaseDatabase.getInstance()
        val ref = db.reference
        // The query only narrows by USER_TYPE; the accepted and declined checks happen on the
        // client in riderListener.
        query = ref.child(DBInfo.TBL_USER).orderByChild(DBInfo.USER_TYPE).equalTo(UserType.USER_RIDER)

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.adminapplicants_back   -> onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        showProgressHUD("")
        // A single-value read rather than a persistent listener, so each onResume triggers one
        // fetch and one call into riderListener.
        query?.addListenerForSingleValueEvent(riderListener)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSelectItem(userId: String, user: User) {
        val intent = Intent(this, ApplicantViewActivity::class.java)
        val bundle = Bundle()
        // The whole User goes to ApplicantViewActivity as a Parcelable under USER_PROFILE.
        bundle.putParcelable(IntentExtra.USER_PROFILE, user)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    val riderListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            riderArrays.clear()
            recyclerAdapter?.clear()

            // With no matching users riderArrays stays empty, so refreshRiders shows the empty text.
            if(!dataSnapshot?.exists()!!) {
                hideProgressHUD()
                refreshRiders()
            }
            else {
                for(item in dataSnapshot!!.children) {
                    val rider = item?.getValue(User::class.java)
                    // Example: three riders, one accepted and one declined, leave a single entry
                    // in riderArrays.
                    if(rider!=null && !rider.accepted && !rider.declined) {
                        riderArrays.add(rider)
                    }
                }
                hideProgressHUD()
                refreshRiders()

            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
            // On a failed read only the HUD is hidden; riderArrays and the list keep whatever they
            // held before.
            hideProgressHUD()
        }
    }


    fun refreshRiders() {
        recyclerAdapter?.clear()
        recyclerAdapter?.setData(riderArrays)


        // Visibility is chosen from the adapter's mData after setData: an empty list hides the
        // RecyclerView and shows tvEmpty.
        if(recyclerAdapter?.mData?.size == 0) {
            recyclerView?.visibility = View.GONE
            tvEmpty?.visibility = View.VISIBLE
        }
        else {
            recyclerView?.visibility = View.VISIBLE
            tvEmpty?.visibility = View.GONE
        }

        // Sorts mData in place by User's natural ordering before notifyDataSetChanged redraws the
        // rows.
        Collections.sort(recyclerAdapter?.mData)
        recyclerAdapter?.notifyDataSetChanged()

    }

    fun showProgressHUD(text: String) {
        try {
            // Any HUD still showing is dismissed first, so mProgressDialog only ever refers to the
            // newest one.
            if (mProgressDialog != null)
                mProgressDialog?.dismiss()
            mProgressDialog = ProgressHUD.show(this, text, true)
            mProgressDialog?.show()

        } catch (e: Exception) {
            // Failures while showing the HUD are logged and swallowed rather than crashing the
            // screen.
            Log.e("ProofRegister", "error")
        }

    }

    fun hideProgressHUD() {
        if (mProgressDialog != null)
            mProgressDialog?.dismiss()
        // Nulling the field turns repeated hide calls into no-ops.
        mProgressDialog = null
    }

}
