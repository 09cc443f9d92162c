/*
 * Shows the signed-in customer's profile: name, address and avatar from FirebaseManager's ME, the
 * saved card's brand icon and last four digits from its stripeModel, and a list of BookHistory
 * records read from the Realtime Database under TBL_BOOKHISTORY and the user's uid. onCreateView
 * builds the views and adapter and attaches the database listener, and onDestroyView detaches it.
 * onResume rebinds the profile and payment views each time the fragment returns to the foreground.
 * Taps on the edit controls open edit activities, and tapping a list item opens
 * RideHistoryActivity for that record.
 */
package com.belnovo.oops.fragments.customer

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.RideHistoryActivity
import com.belnovo.oops.activities.customer.CEditProfileActivity
import com.belnovo.oops.adapters.BooksRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.ImageResources
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.payment.PaymentInformationActivity
import com.belnovo.oops.utils.FirebaseManager
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.util.Collections

class CProfileFragment : BaseFragment(), View.OnClickListener, BooksRecyclerAdapter.OnSelectItemListener {

    companion object {
        val TAG = CProfileFragment::class.java.simpleName
        var FRAGMENT_TAG: String = "com_mobile_customer_profile_fragment_tag"
            private set

        /**
         * Held in the companion object, so every instance shares it; newInstance sets it,
         * onCreateView replaces it with the application context, and onResume fills it in when it
         * is null.
         */
        var mContext: Context? = null
        fun newInstance(context: Context): Fragment {
            mContext = context
            return CProfileFragment()
        }
    }

    var tvName: TextView? = null
    var tvAddress: TextView? = null
    var ivAvatar: ImageView? = null

    var tvLast4: TextView? = null
    var ivCard: ImageView? = null

    // Books
    var tvEmpty: TextView? = null
    var recyclerView: RecyclerView?= null
    var recyclerAdapter: BooksRecyclerAdapter?=null
    var bookQuery: Query? = null


    /**
     * The record goes in as a Parcelable under BOOK_ITEM, and the user id extra is taken from the
     * record's driverId rather than from the userId argument.
     */
    override fun onSelectItem(index: Int, userId: String, bookHistory: BookHistory) {
        val intent = Intent(activity, RideHistoryActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable(IntentExtra.BOOK_ITEM, bookHistory)
        intent.putExtras(bundle)
        intent.putExtra(IntentExtra.USER_ID_EXTRA, bookHistory.driverId)
        startActivity(intent)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_customer_profile, container, false) as ViewGroup

        val tvEdit = rootView.findViewById(R.id.cprofile_edit) as TextView
        // This must be set before the layout manager and adapter below are built, because both are
        // given mContext.
        mContext = activity?.applicationContext
        tvEdit.setOnClickListener(this)

        ivAvatar = rootView.findViewById(R.id.cprofile_avatar) as ImageView
        tvName = rootView.findViewById(R.id.cprofile_name) as TextView
        tvAddress = rootView.findViewById(R.id.cprofile_address) as TextView

        tvLast4 = rootView.findViewById(R.id.cprofile_payment_last4) as TextView
        ivCard = rootView.findViewById(R.id.cprofile_payment_mcv) as ImageView

        val ivPaymentEdit = rootView.findViewById(R.id.cprofile_payment_edit) as ImageView
        ivPaymentEdit.setOnClickListener(this)

        // Books
        recyclerView = rootView.findViewById(R.id.cprofile_recyclerview) as RecyclerView

        recyclerView?.layoutManager = LinearLayoutManager(mContext)
        recyclerAdapter = BooksRecyclerAdapter(mContext, 0)
        recyclerView?.adapter = recyclerAdapter
        recyclerAdapter?.setOnSelectItemListener(this)

        tvEmpty = rootView.findViewById(R.id.cprofile_empty) as TextView
        val mDatabase = FirebaseDatabase.getInstance().reference
        // The reference points at the child of TBL_BOOKHISTORY named by the current user's uid.
        bookQuery = mDatabase.child("/${DBInfo.TBL_BOOKHISTORY}/" + FirebaseAuth.getInstance().currentUser?.uid)
        // A value listener fires once with the current data and then again on every change, until
        // onDestroyView removes it.
        bookQuery?.addValueEventListener(booksGetListener)

        return rootView
    }

    /**
     * Each callback replaces the whole list, so repeated updates do not pile up old rows.
     */
    val booksGetListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (recyclerAdapter == null) {
                showEmpty(true)
            } else {
                recyclerAdapter?.clear()

                // When the node does not exist, the cleared adapter is left as is, and
                // refreshBookList decides from the adapter's data size whether to show the empty
                // text.
                if (!dataSnapshot?.exists()!!) {
                    refreshBookList()
                } else {
                    val bookItems: ArrayList<BookHistory> = ArrayList()
                    // Children whose getValue returns null are skipped, so three children with one
                    // null value give two rows.
                    dataSnapshot?.children!!.mapNotNullTo(bookItems) { it.getValue(BookHistory::class.java) }
                    // The order comes from BookHistory's own compareTo.
                    Collections.sort(bookItems)

                    recyclerAdapter?.setData(bookItems)
                    refreshBookList()
                }
            }
        }

        // A cancelled read, such as one refused by database rules, leaves only the empty text
        // visible.
        override fun onCancelled(databaseError: DatabaseError?) {
            showEmpty(true)
        }
    }

    override fun onDestroyView() {
        // Remove books listener
        bookQuery?.removeEventListener(booksGetListener)

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        if (mContext == null) {
            mContext = activity.applicationContext
        }

        // Both binds read the FirebaseManager singleton as it is now, so what they show depends on
        // whether ME and stripeModel have been loaded.
        if (mContext != null) {
            bindData()
            bindStripeData()
        }
    }

    override fun onClick(view: View) {
        val editIntent: Intent
        when (view.id) {
            R.id.cprofile_edit -> {
                editIntent = Intent(activity, CEditProfileActivity::class.java)
                startActivity(editIntent)
            }
            R.id.cprofile_payment_edit -> {
                // Payment editing waits for the Stripe data to finish loading; until then a toast
                // is shown and no screen opens.
                if (!FirebaseManager.instance?.isLoadedStripe!!) {
                    Toast.makeText(activity, "Loading your payment account information...",
                            Toast.LENGTH_SHORT).show()
                } else {
                    editIntent = Intent(activity, PaymentInformationActivity::class.java)
                    startActivity(editIntent)
                }

            }
            else -> {
            }
        }
    }

    fun bindData() {
        // The view fields are set only in onCreateView, so this check makes a call made before the
        // view exists do nothing.
        if (tvName != null && tvAddress != null && ivAvatar != null) {
            tvName?.text = FirebaseManager.instance?.ME?.name
            tvAddress?.text = FirebaseManager.instance?.ME?.userAddress

            // Glide loads the URL and shows img_user if the load fails or the model is null.
            if (!TextUtils.isEmpty(FirebaseManager.instance?.ME?.photoUrl)
                    && FirebaseManager.instance?.ME?.photoUrl?.length != 0) {
                Glide.with(mContext)
                        .load(FirebaseManager.instance?.ME?.photoUrl)
                        .error(R.drawable.img_user)
                        .fallback(R.drawable.img_user)
                        .into(ivAvatar)
            } else {
                // With no photo URL, the bundled default image is decoded and set directly.
                val bm = BitmapFactory.decodeResource(resources, R.drawable.img_user)
                ivAvatar?.setImageBitmap(bm)
            }
        }
    }

    fun bindStripeData() {
        if (ivCard != null) {
            // The brand string selects a drawable from the map, and any brand missing from the map
            // falls back to ic_unknown.
            val imgRes = ImageResources.TEMPLATE_RESOURCE_MAP[
                    FirebaseManager.instance?.stripeModel?.brand] ?: R.drawable.ic_unknown
            ivCard?.setImageResource(imgRes)
            // For a card whose last4 is 4242, the label reads ...4242.
            tvLast4?.text = "..." + FirebaseManager.instance?.stripeModel?.last4
        }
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

    fun refreshBookList() {
        // If the adapter holds two items, the list is shown and redrawn; if it holds zero, only
        // the empty text is shown.
        if (recyclerAdapter != null && recyclerAdapter?.mData?.size != 0) {
            showEmpty(false)
            recyclerAdapter?.notifyDataSetChanged()
        } else {
            showEmpty(true)
        }
    }
}
