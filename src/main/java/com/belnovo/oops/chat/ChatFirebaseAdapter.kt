/*
 * Shows a chat thread whose rows FirebaseRecyclerAdapter keeps in sync with the ChatModel entries
 * under the given database reference. getItemViewType picks one of four layouts from two facts:
 * whether a message has a file, and whether its sender id matches the signed-in user's uid.
 * populateViewHolder then fills in the sender name, text, timestamp and optional thumbnail, and
 * wires taps to ClickListenerChatFirebase. oppUser supplies the other party's name, and mContext
 * is shared with the holders for Glide loads.
 */
package com.belnovo.oops.chat

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.chat.model.ChatModel
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.bumptech.glide.Glide
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import de.hdodenhof.circleimageview.CircleImageView
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView

/**
 * The left-message layout passed to the superclass is only a default; the overridden
 * onCreateViewHolder inflates the layout for each view type itself.
 */
class ChatFirebaseAdapter(context: Context,
                          ref: DatabaseReference,
                          var oppUser: User,
                          var mClickListenerChatFirebase: ClickListenerChatFirebase) : FirebaseRecyclerAdapter<ChatModel, ChatFirebaseAdapter.MyChatViewHolder>(ChatModel::class.java, R.layout.item_message_left, ChatFirebaseAdapter.MyChatViewHolder::class.java, ref) {

    var myId: String? = ""
    companion object {
        /**
         * These four codes only need to be distinct. They link getItemViewType's choice to the
         * layout inflated in onCreateViewHolder.
         */
        private val RIGHT_MSG = 0
        private var LEFT_MSG = 1
        private var RIGHT_MSG_IMG = 2
        private var LEFT_MSG_IMG = 3
    }
    var mContext: Context? = null

    init {
        mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyChatViewHolder {
        val holder: MyChatViewHolder
        if (viewType == RIGHT_MSG) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_right, parent, false)
            holder = MyChatViewHolder(view)

        } else if (viewType == LEFT_MSG) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_left, parent, false)
            holder = MyChatViewHolder(view)

        } else if (viewType == RIGHT_MSG_IMG) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_right_img, parent, false)
            holder = MyChatViewHolder(view)

        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_left_img, parent, false)
            holder = MyChatViewHolder(view)
        }

        return holder
    }

    /**
     * For example, a message with a file sent by the signed-in uid gives RIGHT_MSG_IMG (2), and a
     * plain text from anyone else gives LEFT_MSG (1). With nobody signed in the uid is null, so a
     * message matches only if its own user id is also null.
     */
    override fun getItemViewType(position: Int): Int {
        val model = getItem(position)

        return if (model.file != null)
            if (TextUtils.equals(model.userModel.getuserid(), FirebaseAuth.getInstance().currentUser?.uid))
                RIGHT_MSG_IMG
            else
                LEFT_MSG_IMG
        else {
            if (TextUtils.equals(model.userModel.getuserid(), FirebaseAuth.getInstance().currentUser?.uid))
                RIGHT_MSG
            else
                LEFT_MSG
        }
    }

    override fun populateViewHolder(viewHolder: MyChatViewHolder, model: ChatModel, position: Int) {
        // Stores the snapshot's database key on the model, so listeners that receive the model can
        // find that node.
        model.setkey(getRef(position).key)
        // This is the same own-message test as getItemViewType. The !! calls throw unless
        // FirebaseManager's ME, with its name and photoUrl, is loaded before rows bind.
        if (model.userModel.getuserid().equals(FirebaseAuth.getInstance().currentUser?.uid)) {
            //currentUser Message
            viewHolder.setTxtName(FirebaseManager.instance?.ME?.name!!)
            viewHolder.setIvUser((FirebaseManager.instance?.ME?.photoUrl!!))

        } else {
            // OtherUser Message
            viewHolder.setTxtName(oppUser.name)
            viewHolder.setIvUser(oppUser.photoUrl)

        }
        //Setting text message
        viewHolder.setTxtMessage(model.message)
        viewHolder.setTvTimestamp(model.timeStamp)

        //Setting Chat Image
        if (model.file != null) {
            // Only the thumbnail URL is shown here; the full url_file is handed over later, in
            // onClick.
            viewHolder.setIvChatPhoto(model.file.url_thumbfile)
        }

        ///////////////////////// CLICK LISTENERS
        viewHolder.txtMessage?.setOnLongClickListener {
            if (mClickListenerChatFirebase != null) {
                mClickListenerChatFirebase.onLongClickItem(position, model)
            }
            false
        }
        viewHolder.ivChatPhoto?.setOnLongClickListener {
            if (mClickListenerChatFirebase != null) {
                mClickListenerChatFirebase.onLongClickItem(position, model)
            }
            false
        }

        // An avatar tap reports the bind-time position and model so the listener can open the
        // sender's profile.
        viewHolder.ivUser?.setOnClickListener {
            if (mClickListenerChatFirebase != null) {
                mClickListenerChatFirebase.clickOtherProfileImage(position, model)
            }
        }
    }

    /**
     * Declared inner so it can reach getItem, mContext and the adapter's listener. Each view is
     * nullable because a given layout may lack it, and each setter skips absent views.
     */
    inner class MyChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvTimestamp: TextView?
        internal var txtMessage: EmojiconTextView?
        internal var ivChatPhoto: ImageView?
        internal var ivUser: CircleImageView?
        internal var tvName: TextView?

        init {
            tvTimestamp = itemView.findViewById(R.id.timestamp)
            txtMessage = itemView.findViewById(R.id.txtMessage)
            ivChatPhoto = itemView.findViewById(R.id.img_chat)
            ivUser = itemView.findViewById(R.id.ivUserChat)
            tvName = itemView.findViewById(R.id.tvUserName)
        }

        /**
         * This handler is registered only on the chat photo, in setIvChatPhoto. A file type of
         * "img" goes to clickImageChat, and any other type goes to clickVideoChat, both with the
         * full-size file URL.
         */
        override fun onClick(view: View) {
            val position = adapterPosition
            val model = getItem(position)
            if (model.file != null) {
                if (model.file.type.equals("img")) {
                    mClickListenerChatFirebase.clickImageChat(view, position, model.userModel.name, model.userModel.photo_profile, model.file.url_file)
                } else {
                    mClickListenerChatFirebase.clickVideoChat(view, position, model.userModel.name, model.userModel.photo_profile, model.file.url_file)
                }
            }
        }

        fun setTxtName(name: String) {
            if (tvName != null) {
                tvName?.text = name
            }
        }

        fun setTxtMessage(message: String) {
            if (txtMessage != null) {
                txtMessage?.text = message
            }
        }

        fun setIvUser(urlPhotoUser: String) {
            // The avatar image is not loaded into the chat item
            ivUser ?: return
        }

        fun setTvTimestamp(timestamp: String) {
            if (tvTimestamp != null) {
                // The raw timestamp string is formatted by Utils.converteTimestamp before display.
                tvTimestamp?.text = Utils.converteTimestamp(timestamp, false)
            }
        }

        fun setIvChatPhoto(url: String) {
            if (ivChatPhoto != null) {
                // Scales the thumbnail to fit a 100×100 pixel box, showing the placeholder on
                // error or a null URL.
                Glide.with(mContext)
                        .load(url)
                        .override(100, 100)
                        .fitCenter()
                        .error(R.drawable.img_user)
                        .fallback(R.drawable.img_user)
                        .into(ivChatPhoto)
                // The click listener is attached only after a photo view exists, so text-only rows
                // never trigger onClick.
                ivChatPhoto?.setOnClickListener(this)
            }
        }
    }
}
