/*
 * Shows the channels stored under the node keyed by ME?.userId as a list, keeps that list in step
 * with the database, and opens a chat screen when a row or avatar is tapped. onCreateView builds
 * the recycler and adapter, then getChannels attaches a persistent value listener; each snapshot
 * is turned into sorted Channel objects for the adapter, and refreshMessageList switches between
 * the list and the empty label. A tap goes through actionMessage, which reads the other user's
 * record once, marks the channel read and starts ChatViewActivity. The isOpenUser flag blocks a
 * second open while a lookup is pending.
 */
package com.belnovo.oops.fragments.rider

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
import java.util.Collections

class RMessagesFragment : BaseFragment(), View.OnClickListener, MessageRecyclerAdapter.OnSelectItemListener {
    var recyclerView: RecyclerView? = null
    var recyclerAdapter: MessageRecyclerAdapter? = null
    /**
     * True while actionMessage has a lookup in flight; the tap handlers return early while it is
     * set, and it is cleared on attach, on pause and on every exit from the lookup callbacks.
     */
    var isOpenUser: Boolean = false
    var tvEmpty: TextView? = null

    /**
     * Only one HUD is kept; showProgressDialog dismisses the previous one before replacing it.
     */
    var mProgressDialog: ProgressHUD? = null
    /**
     * Query and listener are kept as a pair so onDestroyView can detach exactly the listener that
     * getChannels added.
     */
    var channelQuery: Query? = null
    var channelListener: ValueEventListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        isOpenUser = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * rootView!! makes a null inflater throw rather than return a missing view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_rider_messages, container, false)

        recyclerView = rootView?.findViewById(R.id.messages_recyclerview)
        recyclerAdapter = MessageRecyclerAdapter(activity)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = recyclerAdapter
        recyclerAdapter?.setOnSelectItemListener(this)

        tvEmpty = rootView?.findViewById(R.id.messages_empty)

        // Called once per view creation, so with the removal in onDestroyView at most one channel
        // listener is live per view.
        getChannels()

        return rootView!!
    }

    override fun onClick(view: View) {
    }

    /**
     * Clearing the flag here lets the user open a chat again after returning, even if an earlier
     * lookup never completed.
     */
    override fun onPause() {
        isOpenUser = false
        super.onPause()
    }

    override fun onDestroyView() {
        // The channel listener added in onCreateView goes with its view.
        channelListener?.let { channelQuery?.removeEventListener(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dismisses any HUD still showing so it does not outlive the fragment.
        hideProgressDialog()
        super.onDestroy()
    }

    fun getChannels() {
        var reference = FirebaseDatabase.getInstance().reference
        var query = reference.child("/" + DBInfo.TBL_CHANNEL + "/" + FirebaseManager.instance?.ME?.userId)
        // A persistent listener until onDestroyView: it fires once with the current channels and
        // again on every change under this user's node, so the whole list is rebuilt each time.
        channelQuery = query
        channelListener = query.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // Clearing first makes each snapshot replace the list instead of appending to it;
                // with no data the adapter stays empty and the empty label is shown.
                recyclerAdapter?.clear()
                if (!dataSnapshot?.exists()!!) {
                    refreshMessageList()
                }else{
                    val channelArrays = ArrayList<Channel>()

                    // Each child is one channel whose own children are field/value pairs matched
                    // against DBInfo keys; keys that match none are ignored.
                    for (channelItem in dataSnapshot.children) {
                        val chatItem = Channel()

                        for (subChannelItem in channelItem.children) {
                            if (subChannelItem.key == DBInfo.CHANNEL_LASTMESSAGE) {
                                chatItem.lastMessage = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_SENDERID) {
                                chatItem.senderId = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_TIME) {
                                chatItem.time = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_ID) {
                                chatItem.channelId = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_OPPUSERID) {
                                chatItem.oppUserId = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_NAME) {
                                chatItem.name = "" + subChannelItem.value
                            } else if (subChannelItem.key == DBInfo.CHANNEL_ISREAD) {
                                // Boolean.valueOf on the text is true only for "true" in any case,
                                // so a stored 1 or "yes" reads as false.
                                chatItem.isRead = java.lang.Boolean.valueOf("" + subChannelItem.value)
                            } else if (subChannelItem.key == DBInfo.CHANNEL_PHOTOURL) {
                                chatItem.photoUrl = "" + subChannelItem.value
                            }
                        }
                        // Fall back to the snapshot key when the channel has no stored id
                        if (TextUtils.isEmpty(chatItem.channelId)) {
                            chatItem.channelId = channelItem.key
                        }
                        channelArrays.add(chatItem)
                    }

                    // Relies on Channel being Comparable; the order shown is whatever Channel
                    // defines.
                    Collections.sort(channelArrays)
                    recyclerAdapter?.setData(channelArrays)
                    refreshMessageList()
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                // Shows the empty label without clearing the adapter, so earlier rows stay hidden
                // rather than removed.
                showEmpty(true)
            }
        })
    }

    fun showProgressDialog(text: String) : Unit {
        mProgressDialog?.dismiss()
        mProgressDialog = ProgressHUD.show(activity, text, true)
        mProgressDialog?.show()
    }

    fun hideProgressDialog(): Unit {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    //view Chat
    fun actionMessage(userId:String, channelId: String) {
        // HUD and flag are set before the asynchronous read; every branch of both callbacks hides
        // the HUD and clears the flag.
        showProgressDialog("Loading...")
        isOpenUser = true
        val databaseReference = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_USER).child(userId)
        databaseReference.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                hideProgressDialog()
                // Nothing opens once the fragment has left its activity.
                if (!dataSnapshot?.exists()!! || activity == null) {
                    isOpenUser = false
                    return
                }
                // If the record cannot be mapped to User the result is null and nothing opens.
                var user: User? = dataSnapshot!!.getValue(User::class.java)
                if (user == null) { // User not found
                    isOpenUser = false
                }else{
                    // Writes true at channel/myUserId/channelId/isRead before opening the chat;
                    // the write also fires the channel listener, so the row is rebuilt as read.
                    var database = FirebaseDatabase.getInstance().reference
                    database.child(DBInfo.TBL_CHANNEL + "/" + FirebaseManager.instance?.getMyUserId() + "/" + channelId)
                        .child(DBInfo.CHANNEL_ISREAD).setValue(true)

                    val chatViewIntent = Intent(activity, ChatViewActivity::class.java)
                    val bundle = Bundle()
                    // The loaded User travels to ChatViewActivity as a parcelable extra under
                    // CHATVIEW_USER.
                    bundle.putParcelable(IntentExtra.CHATVIEW_USER, user)
                    chatViewIntent.putExtras(bundle)
                    startActivity(chatViewIntent)
                    isOpenUser = false
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                hideProgressDialog()
                isOpenUser = false
            }
        })
    }

    override fun onSelectItem(userId: String, channelId: String) {
        // Opens only when checkBanned() returns false and no lookup is already pending.
        if (!checkBanned()) {
            if (isOpenUser) return
            actionMessage(userId, channelId)
            isOpenUser = true
        }
    }

    override fun onSelectAvatarItem(index: Int, userId: String) {
        if (!checkBanned()) {
            if (isOpenUser) return
            // The index must be valid for the adapter's current mData, since the channel id is
            // looked up by position.
            actionMessage(userId, recyclerAdapter!!.mData[index].channelId)
        }
    }

    override fun onDeleteItem(index: Int, channel: Channel) {
        if (!checkBanned()) {
            // Deletion happens only after the user confirms with Yes; No just closes the dialog
            // and Done does nothing.
            AlertFactory.showAlertDone(activity, "Delete", "Are you sure you want to delete this conversation?", "Yes", "No", object: AlertFactoryClickListener{
                override fun onClickYes(dialog: AlertDialog) {
                    dialog.dismiss()
                    // The row is dropped from the adapter's data by position; the visible list is
                    // redrawn when the channel listener fires after the removal below.
                    recyclerAdapter?.mData?.removeAt(index)
                    val rmChatDB = FirebaseDatabase.getInstance().getReference(DBInfo.TBL_CHANNEL)
                    // Removes the whole node at channel/myUserId/channelId, which triggers the
                    // persistent listener to rebuild the list.
                    rmChatDB.child(FirebaseManager.instance?.getMyUserId()).child(channel.channelId).removeValue()
                }

                override fun onClickNo(dialog: AlertDialog) {
                    dialog.dismiss()
                }

                override fun onClickDone(dialog: AlertDialog) {
                }

            })
        }
    }

    /**
     * The label and the list are always given opposite visibilities.
     */
    fun showEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            tvEmpty?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        }else{
            tvEmpty?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    fun refreshMessageList() {
        // Empty label when there is no adapter or its data has zero items; a null mData falls
        // through to showing the list. For example, three channels make the list visible and
        // redraw it.
        if (recyclerAdapter == null) {
            showEmpty(true)
        } else {
            var data = recyclerAdapter?.mData
            if (data != null && data.size == 0) {
                showEmpty(true)
            }else{
                showEmpty(false)
                recyclerAdapter?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        var FRAGMENT_TAG = "com_mobile_rider_messages_fragment_tag"

        val TAG = RMessagesFragment::class.java.simpleName
        var mContext: Context? = null

        /**
         * Stores the context in the companion's mContext and returns a fragment created without
         * arguments.
         */
        fun newInstance(context: Context): Fragment {
            mContext = context
            return RMessagesFragment()
        }
    }
}
