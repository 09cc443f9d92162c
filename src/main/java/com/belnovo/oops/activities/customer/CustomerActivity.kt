/*
 * Sets up the customer's tabs and three live database listeners. onCreate stores the device token,
 * records the user type, builds one fragment per tab, wires the bottom bar and opens the map tab.
 * It then listens on the user's profile, Stripe and channel nodes. Those listeners refresh
 * FirebaseManager's ME and stripeModel, rebind the visible fragment and toggle the unread badge;
 * onDestroy removes all three. showFragment keeps currentPosition, the bar's selection and
 * mFragment in step.
 */
package com.belnovo.oops.activities.customer

import android.app.Fragment
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.activities.BaseActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.fragments.customer.CMessagesFragment
import com.belnovo.oops.fragments.customer.CProfileFragment
import com.belnovo.oops.fragments.customer.CSettingsFragment
import com.belnovo.oops.fragments.customer.CustomerFragment
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

/**
 * The customer's home: hosts the map, messages, profile and settings tabs the way RiderActivity
 * hosts the driver's.
 */
class CustomerActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Tab positions 0 to 3 in bottom-bar order; showFragment compares against these.
         */
        private val FRAGMENT_MAP_TAG = 0
        private val FRAGMENT_MESSAGE_TAG = 1
        private val FRAGMENT_PROFILE_TAG = 2
        private val FRAGMENT_SETTINGS_TAG = 3
    }

    /**
     * These are the bottom-bar tabs; showFragment marks exactly one of them as selected.
     */
    var vMap: View? = null
    var vMessages: View? = null
    var vProfile: View? = null
    var vSettings: View? = null
    /**
     * The unread-message badge stays hidden until messageListener finds an unread channel.
     */
    var ivMsgNotify: ImageView? = null

    /**
     * -1 matches no tab, so the first showFragment call always goes through.
     */
    var currentPosition = -1

    /**
     * Keyed by each fragment's FRAGMENT_TAG and filled once in onCreate. Switching tabs reuses the
     * same fragment objects rather than creating new ones.
     */
    var mFragmentMap: MutableMap<String, Fragment>? = null
    /**
     * This is the fragment now shown; Stripe updates and permission results are forwarded to it.
     */
    var mFragment: Fragment? = null

    /**
     * The queries are kept so onDestroy can detach each listener from the same reference it was
     * added to.
     */
    var query: Query? = null
    var stripeQuery: Query? = null
    var messageQuery: Query? = null

    /**
     * backPressed is 1 after a first back press and 0 otherwise; backPressedTime holds the epoch
     * milliseconds of that press.
     */
    var backPressed = 0
    var backPressedTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        // The token is kept at users/<id>/deviceToken, which logout blanks.
        val token = FirebaseInstanceId.getInstance().token
        // With no token nothing is written; otherwise the token goes both to the cached ME and to
        // the database.
        if (!TextUtils.isEmpty(token)) {
            FirebaseManager.instance?.ME?.deviceToken = token
            FirebaseDatabase.getInstance().reference.
                    child("/users/" + FirebaseManager.instance?.getMyUserId() + "/deviceToken").setValue(token)
        }

        // Marks this user as a customer in preferences every time this screen is created.
        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_CUSTOMER)

        mFragmentMap = HashMap()
        mFragmentMap!!.put(CustomerFragment.FRAGMENT_TAG, CustomerFragment.newInstance(this))
        mFragmentMap!!.put(CMessagesFragment.FRAGMENT_TAG, CMessagesFragment.newInstance(this))
        mFragmentMap!!.put(CProfileFragment.FRAGMENT_TAG, CProfileFragment.newInstance(this))
        mFragmentMap!!.put(CSettingsFragment.FRAGMENT_TAG, CSettingsFragment.newInstance(this))

        vMap = findViewById(R.id.customer_bottom_map)
        vMap?.setOnClickListener(this)
        vMessages = findViewById(R.id.customer_bottom_messages)
        vMessages?.setOnClickListener(this)
        vProfile = findViewById(R.id.customer_bottom_profile)
        vProfile?.setOnClickListener(this)
        vSettings = findViewById(R.id.customer_bottom_settings)
        vSettings?.setOnClickListener(this)

        ivMsgNotify = findViewById(R.id.customer_bottom_ic_messages_notify)
        ivMsgNotify?.visibility = View.GONE

        // This is called after the tab views are found, so their selected state can be set.
        showFragment(FRAGMENT_MAP_TAG)

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        val databaseReference = FirebaseDatabase.getInstance().reference
        // All three queries are keyed by the signed-in uid. Each listener fires once with the
        // current value and again on every change until onDestroy.
        query = databaseReference.child(DBInfo.TBL_USER + "/" + uid)
        query!!.addValueEventListener(userProfileListener)

        stripeQuery = databaseReference.child(DBInfo.TBL_STRIPE + "/" + uid)
        stripeQuery!!.addValueEventListener(stripeProfileListener)

        messageQuery = databaseReference.child(DBInfo.TBL_CHANNEL + "/" + uid)
        messageQuery!!.addValueEventListener(messageListener)
    }

    override fun onResume() {
        // Clears a pending first press, so after returning to the screen it again takes two
        // presses to exit.
        backPressed = 0
        super.onResume()
    }

    override fun onDestroy() {
        // The listeners are detached before super, so no further callbacks reach this activity.
        query?.removeEventListener(userProfileListener)
        stripeQuery?.removeEventListener(stripeProfileListener)
        messageQuery?.removeEventListener(messageListener)
        super.onDestroy()
    }

    val userProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // A missing node leaves ME as it was. The ?: return also skips the assignment when
            // deserialising gives null.
            if (dataSnapshot?.exists() ?: false) {
                FirebaseManager.instance?.ME = dataSnapshot?.getValue(User::class.java) ?: return
            }
        }

        // Errors are ignored, and ME keeps its last value.
        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    val stripeProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // Marked loaded even when no Stripe node exists, so readers can tell "none" from "not
            // yet read".
            FirebaseManager.instance?.isLoadedStripe = true
            // A missing Stripe node leaves stripeModel unchanged and triggers no rebind.
            if (dataSnapshot?.exists() ?: false) {
                FirebaseManager.instance?.stripeModel = dataSnapshot?.getValue(StripeModel::class.java)
                // Only these two fragment types are rebound; any other visible tab is not told of
                // the change.
                if (mFragment is CProfileFragment) (mFragment as CProfileFragment).bindStripeData()
                if (mFragment is CustomerFragment) (mFragment as CustomerFragment).bindStripeData()
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {
        }
    }

    val messageListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            // Shown while any channel has isRead false; a missing isRead counts as read.
            val unread = dataSnapshot?.children?.any {
                // getValue returns null for a missing isRead, and null == false is false, so only
                // an explicit false counts. For example, channels {a: true, b: no isRead} hide the
                // badge, and adding c with false shows it.
                it.child(DBInfo.CHANNEL_ISREAD).getValue(Boolean::class.java) == false } ?: false
            ivMsgNotify?.visibility = if (unread) View.VISIBLE else View.GONE
        }

        override fun onCancelled(databaseError: DatabaseError?) {
            // On cancel the badge is hidden rather than left showing a stale state.
            ivMsgNotify?.visibility = View.GONE
        }
    }

    fun showFragment(position: Int) {
        // Tapping the current tab does nothing, so its fragment is not replaced again.
        if (currentPosition == position) return
        currentPosition = position

        // Exactly one tab is selected: the one matching position.
        vMap?.isSelected = position == FRAGMENT_MAP_TAG
        vMessages?.isSelected = position == FRAGMENT_MESSAGE_TAG
        vProfile?.isSelected = position == FRAGMENT_PROFILE_TAG
        vSettings?.isSelected = position == FRAGMENT_SETTINGS_TAG

        // Any position other than 1, 2 or 3 falls back to the map fragment.
        mFragment = mFragmentMap?.get(when (position) {
            FRAGMENT_MESSAGE_TAG -> CMessagesFragment.FRAGMENT_TAG
            FRAGMENT_PROFILE_TAG -> CProfileFragment.FRAGMENT_TAG
            FRAGMENT_SETTINGS_TAG -> CSettingsFragment.FRAGMENT_TAG
            else -> CustomerFragment.FRAGMENT_TAG
        })
        // replace removes the previous fragment from the container. commit is asynchronous, so the
        // swap happens after this method returns.
        fragmentManager.beginTransaction().replace(R.id.customer_fragment_container, mFragment).commit()
    }

    /**
     * The home tab asks for location access through this activity, so the answer goes to it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first. The result then reaches whichever fragment is visible when the answer
        // arrives.
        mFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onClick(view: View) {
        // Each tab view maps to its position; clicks from any other view are ignored.
        when (view.id) {
            R.id.customer_bottom_map -> showFragment(FRAGMENT_MAP_TAG)
            R.id.customer_bottom_messages -> showFragment(FRAGMENT_MESSAGE_TAG)
            R.id.customer_bottom_profile -> showFragment(FRAGMENT_PROFILE_TAG)
            R.id.customer_bottom_settings -> showFragment(FRAGMENT_SETTINGS_TAG)
        }
    }

    /**
     * First press shows a toast; a second within 3000 ms exits.
     */
    override fun onBackPressed() {
        // For example, a press at t=0 sets backPressed to 1 and the time to 0. A second press at
        // t=2500 exits, while one at t=3500 counts as a new first press and shows the toast again.
        if (backPressed > 0 && System.currentTimeMillis() - backPressedTime <= 3000) {
            backPressed = 0
            super.onBackPressed()
        } else {
            backPressed = 1
            backPressedTime = System.currentTimeMillis()
            Toast.makeText(this, "Touch again to close app", Toast.LENGTH_SHORT).show()
        }
    }
}
