/*
 * Keeps a live list of the signed-in customer's chat channels from the Firebase Realtime Database
 * and opens a chat when a row is chosen. onCreateView builds the RecyclerView and adapter, then
 * getChannels attaches a value listener whose snapshots are parsed into Channel objects, sorted
 * and handed to the adapter. refreshMessageList and showEmpty then choose between the list and the
 * empty label. The adapter's select callbacks run actionMessage, which loads the other user once,
 * marks the channel read and starts ChatViewActivity. isOpenUser stops a second lookup from
 * starting while one is still pending.
 */
package com.belnovo.oops.fragments.customer

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.adapters.MessageRecyclerAdapter
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.BaseFragment
import com.belnovo.oops.models.Channel
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.belbezo.android.ProgressHUD
import java.util.ArrayList
import java.util.Collections

class CMessagesFragment: BaseFragment(), View.OnClickListener, MessageRecyclerAdapter.OnSelectItemListener {
    var recyclerView: RecyclerView? = null
    var recyclerAdapter: MessageRecyclerAdapter? = null

    /**
     * True from the start of a user lookup until either of its callbacks runs. It is also reset on
     * attach and on pause. While it is true, the select callbacks start no new lookup.
     */
    var isOpenUser: Boolean = false
    var tvEmpty: TextView? = null
    /**
     * The query and listener are kept together so onDestroyView can detach exactly the listener
     * this view added.
     */
    var channelQuery: Query? = null
    var channelListener: ValueEventListener? = null

    companion object {
        var mContext: Context? = null
        var FRAGMENT_TAG = "com_mobile_customer_messages_fragment_tag"
        val TAG = CMessagesFragment::class.java.simpleName

        /**
         * The context is stored in the companion, so every instance shares it and each call
         * replaces it.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return CMessagesFragment()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        isOpenUser = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If inflater is null, rootView is null and the return below throws a
        // NullPointerException.
        val rootView = inflater?.inflate(R.layout.fragment_customer_messages, container, false)

        recyclerView = rootView?.findViewById(R.id.messages_recyclerview)
        recyclerAdapter = MessageRecyclerAdapter(activity)
        recyclerView?.setLayoutManager(LinearLayoutManager(activity))
        recyclerView?.setAdapter(recyclerAdapter)
        recyclerAdapter?.setOnSelectItemListener(this)

        tvEmpty = rootView?.findViewById(R.id.messages_empty)

        getChannels()

        return rootView ?: throw NullPointerException()
    }

    override fun onClick(view: View) {
    }

    override fun onPause() {
        isOpenUser  = false
        super.onPause()
    }

    // Get channels from Database
    fun getChannels() {
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference

        // Builds the path table/<userId>. If FirebaseManager.instance or ME is null, Kotlin string
        // concatenation puts the literal text null in place of the id.
        val myChannelsRef = ref.child("/" + DBInfo.TBL_CHANNEL + "/" + FirebaseManager.instance?.ME?.userId)
        // The listener follows the view: onDestroyView removes it, and the next view adds it again.
        channelQuery = myChannelsRef
        // addValueEventListener returns the same listener it was given, which is why the result
        // can be stored for removal.
        channelListener = myChannelsRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // The listener stays attached with the view and fires again on every change under this user's
                // channel node. Clearing first lets each snapshot rebuild the whole list instead
                // of appending to the old one.
                recyclerAdapter?.clear()

                // A null snapshot throws. A snapshot for a missing node takes the else branch,
                // which shows the empty label because the adapter was just cleared.
                if (dataSnapshot?.exists() ?: throw NullPointerException()) {
                    val channelArrays: ArrayList<Channel> = ArrayList()

                    for(channelItem in dataSnapshot?.children ?: throw NullPointerException()) {
                        val chatItem: Channel = Channel()

                        // Each field is matched by its key. Unknown keys are ignored, and absent
                        // keys leave the Channel default in place.
                        for (subChannelItem in channelItem.children) {
                            if (subChannelItem.key == DBInfo.CHANNEL_LASTMESSAGE) {
                                chatItem.lastMessage = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_SENDERID) {
                                chatItem.senderId = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_TIME) {
                                chatItem.time = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_ID) {
                                chatItem.channelId = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_OPPUSERID) {
                                chatItem.oppUserId = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_NAME) {
                                chatItem.name = subChannelItem.value.toString()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_ISREAD) {
                                // toBoolean yields true only for the text true in any letter case.
                                // A stored 1 or yes becomes false.
                                chatItem.isRead = subChannelItem.value.toString().toBoolean()
                            } else if (subChannelItem.key == DBInfo.CHANNEL_PHOTOURL) {
                                chatItem.photoUrl = subChannelItem.value.toString()
                            }
                        }

                        // When no id field was stored, the node's own key is used. For example,
                        // node abc without the field gets channelId abc.
                        if (TextUtils.isEmpty(chatItem.channelId)) {
                            chatItem.channelId = channelItem.key
                        }
                        channelArrays.add(chatItem)
                    }

                    // Collections.sort needs Channel to be Comparable, so the display order comes
                    // from Channel's own compareTo.
                    Collections.sort(channelArrays)
                    recyclerAdapter?.setData(channelArrays)

                    refreshMessageList()
                } else {
                    refreshMessageList()
                }
            }

            // Unlike onDataChange, this path does not clear the adapter. The list is hidden even
            // if rows from an earlier snapshot remain.
            override fun onCancelled(p0: DatabaseError?) {
                // Failed to read value
                showEmpty(true)
            }

        })
    }

    override fun onDestroyView() {
        // Without this, the old listener would keep firing against a dead view, and the next
        // onCreateView would add a second one.
        channelQuery?.removeEventListener(channelListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dismisses any HUD still showing so it does not outlive the fragment.
        hideProgressDialog()
        super.onDestroy()
    }

    // Progress Dialog
    var mProgressDialog: ProgressHUD? = null

    fun showProgressDialog(text: String) {
        // Any HUD already showing is dismissed before being replaced, so at most one is on screen.
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = ProgressHUD.show(activity, text, true)
        mProgressDialog?.show()
    }

    /**
     * This can be called when nothing is showing. It always leaves the field null.
     */
    fun hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog?.dismiss()
        }
        mProgressDialog = null
    }

    // Open User
    fun actionMessage(userId: String, channelId: String) {
        showProgressDialog("Loading...")
        // The flag is raised here as well as in onSelectItem, so the avatar path is guarded too.
        isOpenUser = true

        val userReference = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_USER).child(userId)
        userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                hideProgressDialog()
                // The flag is cleared before the checks below, so a missing user or a detached
                // fragment still allows the next tap.
                isOpenUser = false

                // Nothing opens once the fragment has left its activity.
                if ((dataSnapshot?.exists() ?: throw NullPointerException()) && activity != null) {
                    // If the snapshot cannot be mapped to User, the method returns with the HUD
                    // already hidden and nothing opened.
                    val user: User = dataSnapshot?.getValue(User::class.java) ?: return
                    val database = FirebaseDatabase.getInstance()
                    val databaseRef = database.reference
                    // The isRead flag under this user's channel entry is set to true before the
                    // chat opens. The write is not awaited.
                    databaseRef.child(DBInfo.TBL_CHANNEL + "/" + FirebaseManager.instance?.getMyUserId() + "/" + channelId).child(DBInfo.CHANNEL_ISREAD).setValue(true)
                    val intent = Intent(activity, ChatViewActivity::class.java)
                    val bundle = Bundle()
                    // putParcelable requires User to be Parcelable. ChatViewActivity reads it back
                    // under the CHATVIEW_USER key.
                    bundle.putParcelable(IntentExtra.CHATVIEW_USER, user)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }

            override fun onCancelled(p0: DatabaseError?) {
                // Failure
                hideProgressDialog()
                isOpenUser = false
            }

        })
    }

    override fun onSelectItem(userId: String, channelId: String) {
        // checkBanned comes from BaseFragment. When it returns true, the tap does nothing.
        if (!checkBanned()) {
            if(!isOpenUser) {
                actionMessage(userId, channelId)
                isOpenUser = true
            }
        }
    }

    override fun onSelectAvatarItem(index: Int, userId: String) {
        if (!checkBanned()) {
            // An avatar tap opens the chat as a row tap does; the lookup clears the flag.
            if(!isOpenUser) {
                // The channel id is read from the adapter row at index. For example, index 2 uses
                // mData[2].channelId.
                actionMessage(userId, recyclerAdapter!!.mData[index].channelId)
            }
        }
    }

    override fun onDeleteItem(index: Int, channel: Channel) {
        if (!checkBanned()) {
            AlertFactory.showAlertDone(activity, "Delete", "Are you sure you want to delete this conversation?", "Delete", "No", object: AlertFactoryClickListener {
                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()

                    // The row is removed locally first, so the list updates before the database
                    // delete is sent.
                    recyclerAdapter?.mData?.removeAt(index)
                    refreshMessageList()
                    val database = FirebaseDatabase.getInstance()
                    // Only this user's copy of the channel, at table/<myId>/<channelId>, is
                    // removed.
                    database.getReference(DBInfo.TBL_CHANNEL).child(FirebaseManager.instance?.getMyUserId()).child(channel.channelId).removeValue()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                // The dialog's done button has no action here.
                override fun onClickDone(dialog: AlertDialog) {
                }
            })
        }
    }

    /**
     * The two branches always leave exactly one of the label and the list visible.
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

    fun refreshMessageList() {
        // A missing adapter or zero rows shows the label. For example, deleting the last remaining
        // row gives size 0 and hides the list.
        if (recyclerAdapter == null || recyclerAdapter?.mData?.size == 0) {
            showEmpty(true)
        } else {
            showEmpty(false)
            // The redraw runs only in the non-empty branch, after the list is made visible again.
            recyclerAdapter?.notifyDataSetChanged()
        }
    }

}
