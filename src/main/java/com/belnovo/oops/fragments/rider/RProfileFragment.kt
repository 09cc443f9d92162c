/*
 * Shows the signed-in rider's profile: name, address, avatar, average rating, card details and a
 * live list of past bookings. onCreateView finds the views, makes this fragment the click and
 * item-selection listener, and attaches a Firebase listener to the rider's booking-history node.
 * That listener is removed in onDestroyView, so the two calls stay paired across view rebuilds.
 * Profile fields are read again from FirebaseManager.instance?.ME in each onResume. Each database
 * update clears the adapter, refills it with sorted BookHistory entries, and then toggles between
 * the list and the empty-state text.
 */
package com.belnovo.oops.fragments.rider

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import com.belnovo.oops.R
import com.belnovo.oops.activities.RideHistoryActivity
import com.belnovo.oops.activities.rider.REditProfileActivity
import com.belnovo.oops.activities.rider.RatingDetailActivity
import com.belnovo.oops.adapters.BooksRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.ImageResources
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.payment.DriverPaymentInformationActivity
import com.belnovo.oops.utils.FirebaseManager
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import java.util.ArrayList

/**
 * The fragment is its own View.OnClickListener and BooksRecyclerAdapter.OnSelectItemListener, so
 * the clicks from onCreateView and the row taps all arrive in onClick and onSelectItem below.
 */
class RProfileFragment : BaseFragment(), View.OnClickListener, BooksRecyclerAdapter.OnSelectItemListener {

    var ivAvatar: CircleImageView? = null
    var tvName: TextView? = null
    var tvAddress: TextView? = null
    var ratingBar: MaterialRatingBar? = null
    var tvLast4: TextView? = null
    var ivCard: ImageView? = null
    var recyclerView: RecyclerView? = null
    var recyclerAdapter : BooksRecyclerAdapter? = null
    var tvEmpty: TextView? = null

    /**
     * Kept as a field so that onDestroyView can remove the listener from the same query it was
     * added to.
     */
    var bookQuery: Query? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fragment the system recreates gets no newInstance call, so the context is taken from
        // the activity it is attached to.
        mContext = activity
        val rootView = inflater?.inflate(R.layout.fragment_rider_profile, container, false) as ViewGroup

        // Profile information
        val tvEdit = rootView.findViewById<TextView>(R.id.rprofile_edit)
        tvEdit.setOnClickListener(this)
        ivAvatar = rootView.findViewById<CircleImageView>(R.id.rprofile_avatar)
        tvName = rootView.findViewById<TextView>(R.id.rprofile_name)
        tvAddress = rootView.findViewById<TextView>(R.id.rprofile_address)

        // Rating
        val ratingContainer = rootView.findViewById<View>(R.id.rprofile_ratingbar_container)
        ratingContainer.setOnClickListener(this)
        ratingBar = rootView.findViewById<MaterialRatingBar>(R.id.rprofile_ratingbar)

        // Stripe
        tvLast4 = rootView.findViewById<TextView>(R.id.rprofile_payment_last4)
        ivCard = rootView.findViewById<ImageView>(R.id.rprofile_payment_mcv)
        val ivPaymentEdit = rootView.findViewById<ImageView>(R.id.rprofile_payment_edit)
        ivPaymentEdit.setOnClickListener(this)

        // Books
        recyclerView = rootView.findViewById<RecyclerView>(R.id.rprofile_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(mContext)
        recyclerAdapter = BooksRecyclerAdapter(mContext, 1)
        recyclerView?.adapter = recyclerAdapter
        recyclerAdapter?.setOnSelectItemListener(this)
        tvEmpty = rootView.findViewById<TextView>(R.id.rprofile_empty)

        val database = FirebaseDatabase.getInstance()
        val ref = database.reference
        // The path is "/" + TBL_BOOKHISTORY + "/" + uid, so only the current user's bookings are
        // read.
        bookQuery = ref.child("/" + DBInfo.TBL_BOOKHISTORY + "/" + FirebaseAuth.getInstance().currentUser?.uid)
        // A value listener fires once with the current data and again after every change under the
        // node, so the list updates while the view exists.
        this.bookQuery?.addValueEventListener(booksGetListener)

        return rootView
    }

    override fun onDestroyView() {
        // Removing the listener here matches the add in onCreateView, so a rebuilt view does not
        // stack a second listener and callbacks do not reach views that are gone.
        this.bookQuery?.removeEventListener(booksGetListener)

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Binding in onResume rather than in onCreateView picks up profile edits made in
        // REditProfileActivity when the user comes back.
        bindData()
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.rprofile_edit -> {
                startActivity(Intent(activity, REditProfileActivity::class.java))
            }
            R.id.rprofile_ratingbar_container -> {
                val detail = Intent(activity, RatingDetailActivity::class.java)
                val bundle = Bundle()
                // The current user's profile goes to the rating screen as a Parcelable under
                // USER_PROFILE.
                bundle.putParcelable(IntentExtra.USER_PROFILE,  FirebaseManager.instance?.ME)
                detail.putExtras(bundle)
                startActivity(detail)
            }
            R.id.rprofile_payment_edit -> {
                startActivity(Intent(activity, DriverPaymentInformationActivity::class.java))
            }
        }
    }

    override fun onSelectItem(index: Int, userId: String, bookHistory: BookHistory) {
        val rideHistoryIntent = Intent(activity, RideHistoryActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable(IntentExtra.BOOK_ITEM, bookHistory)
        rideHistoryIntent.putExtras(bundle)
        // The user id extra comes from bookHistory.customerId, not from the userId argument.
        rideHistoryIntent.putExtra(IntentExtra.USER_ID_EXTRA, bookHistory.customerId)
        startActivity(rideHistoryIntent)
    }

    fun bindData() {
        // Returns early if the views have not been found yet, so this is safe to call before
        // onCreateView.
        if (tvName == null || tvAddress == null || ivAvatar == null)
            return

        tvName?.text = FirebaseManager.instance?.ME?.name
        tvAddress?.text = FirebaseManager.instance?.ME?.userAddress

        // TextUtils.isEmpty is true for both null and "", so a missing URL shows the bundled
        // img_user image without a network load. Otherwise Glide uses img_user when the load fails
        // or the model is null.
        if (TextUtils.isEmpty(FirebaseManager.instance?.ME?.photoUrl)
                || FirebaseManager.instance?.ME?.photoUrl?.length == 0)
        {
            val bm: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.img_user)
            ivAvatar?.setImageBitmap(bm)
        } else {
            Glide.with(mContext)
                    .load(FirebaseManager.instance?.ME?.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(ivAvatar)
        }

        // With no ratings the bar shows 0 and the method returns, so the division below never uses
        // a rateCount of zero.
        if (FirebaseManager.instance?.ME != null && FirebaseManager.instance?.ME?.rateCount == 0) {
            ratingBar?.rating = 0f
            return
        }
        // The average is the rate total divided by rateCount, converted to Float; for example,
        // rate 15 with rateCount 3 gives 5.0.
        val rate: Float = FirebaseManager.instance?.ME?.rate!!.div(FirebaseManager.instance?.ME?.rateCount!!).toFloat()
        ratingBar?.rating = rate

    }
    fun bindStripeData() {
        // The card brand picks its drawable from TEMPLATE_RESOURCE_MAP. A brand that is not in the
        // map, or a null brand, falls back to ic_unknown.
        val resId = ImageResources.TEMPLATE_RESOURCE_MAP[FirebaseManager.instance?.stripeModel?.brand]
                ?: R.drawable.ic_unknown
        ivCard?.setImageResource(resId)
        // Only the last four digits are shown after a dot prefix; "4242" becomes "...4242".
        tvLast4?.text = "..." + FirebaseManager.instance?.stripeModel?.last4
    }

    /**
     * The empty text and the list are always set to opposite visibilities, so exactly one of them
     * is shown.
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

    fun refreshBookList() {
        // A null adapter or zero items shows the empty text. If mData is null, `size == 0`
        // compares null with 0 and is false, so the list branch runs.
        if (recyclerAdapter == null || recyclerAdapter?.mData?.size == 0) {
            showEmpty(true)
        } else {
            showEmpty(false)
            recyclerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The listener is a single property instance, so the same object is passed to
     * addValueEventListener and to removeEventListener.
     */
    val booksGetListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            if (recyclerAdapter == null) {
                showEmpty(true)
            } else {
                // Clearing first means a node that was deleted leaves no stale rows behind before
                // refreshBookList checks the size.
                recyclerAdapter?.clear()
                if (!dataSnapshot!!.exists()) {
                    refreshBookList()
                    return
                }

                val bookList = ArrayList<BookHistory>()
                for (ds in dataSnapshot.children) {
                    // Each child is mapped to BookHistory; any child that does not map to one is
                    // skipped rather than added as null.
                    val bookItem = ds.getValue(BookHistory::class.java)
                    if (bookItem != null) {
                        bookList.add(bookItem)
                    }
                }
                // sort() uses BookHistory's own compareTo, so the display order is whatever that
                // comparison defines.
                bookList.sort()

                // setData hands over the new list, and refreshBookList then chooses between the
                // list and the empty text and calls notifyDataSetChanged.
                recyclerAdapter?.setData(bookList)
                refreshBookList()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
            // A cancelled read, such as a permission error from the database, shows the empty
            // state instead of the old rows.
            showEmpty(true)
        }

    }

    companion object {
        /**
         * Companion storage is shared by every RProfileFragment and outlives any single instance.
         */
        var mContext: Context? = null
        val TAG = RProfileFragment::class.java.simpleName
        val FRAGMENT_TAG = "com_mobile_rider_profile_fragment_tag"

        fun newInstance(context: Context): Fragment {
            // The context is kept in the companion, so every instance shares it. onCreateView sets
            // it again from the attached activity before the layout manager and adapter use it.
            mContext = context
            return RProfileFragment()
        }
    }
}
