/*
 * Runs a one-to-one chat screen between the signed-in user and a user passed in the intent,
 * keeping one copy of the conversation under each participant's channel node in Firebase Realtime
 * Database. onCreate builds the room id and the four path strings in the companion object, binds
 * the views, and hooks a ChatFirebaseAdapter to the signed-in user's message path so the list
 * fills from the database. Sending text, gallery images or camera photos writes one ChatModel
 * under a single pushed key in both message paths, then saveChannels refreshes both channel
 * summaries. Media is uploaded to Firebase Storage first, and its message is written only from the
 * upload's success callback. The companion path strings are shared state set in onCreate, and they
 * must be set before any send, edit or delete runs.
 */
package com.belnovo.oops.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnovo.oops.R
import com.belnovo.oops.chat.ChatFirebaseAdapter
import com.belnovo.oops.chat.ClickListenerChatFirebase
import com.belnovo.oops.chat.model.ChatModel
import com.belnovo.oops.chat.model.FileModel
import com.belnovo.oops.chat.model.UserModel
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Channel
import com.belnovo.oops.models.Notification
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.cocosw.bottomsheet.BottomSheet
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.belbezo.android.ProgressHUD

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.HashMap

class ChatViewActivity : BaseActivity(), View.OnClickListener, ClickListenerChatFirebase {

    /**
     * Built once in initMenuDialog; its listener starts the gallery or camera flow and then
     * dismisses the sheet.
     */
    var mMenuSheet: BottomSheet? = null

    var ivOppAvatar: ImageView? = null
    var tvOppName: TextView? = null

    var filePathImageCamera: File? = null
    /**
     * Chat partner read from the intent extra. onCreate finishes the screen when it is null, which
     * is why later code unwraps it with !!.
     */
    var mSelectedUser: User? = null
    /**
     * Partner's display name, handed to Utils.loadName together with the partner id.
     */
    var mSelectedFullName: String? = ""
    var mGoogleApiClient: GoogleApiClient? = null
    var mFirebaseAuth: FirebaseAuth? = null
    var mFirebaseUser: FirebaseUser? = null
    var mProgressDialog: ProgressDialog? = null
    /**
     * Shown while an image upload runs; showProgressHUD dismisses any earlier one first, so at
     * most one is held here.
     */
    var mProgressDialogHUD: ProgressHUD? = null
    internal var storage: FirebaseStorage = FirebaseStorage.getInstance()
    /**
     * Signed-in user's chat notification node. It is set to null once the listener clears the
     * node, so onDestroy skips removing the listener a second time.
     */
    var notifyRef: DatabaseReference? = null

    var rvListMessage: RecyclerView? = null
    var mLinearLayoutManager: LinearLayoutManager? = null
    var btSendMessage: TextView? = null
    var btSendMedia: ImageView? = null
    var edMessage: EditText? = null
    /**
     * Message picked by long press; the context menu handlers read it, and so does
     * sendMessageFirebase when in edit mode, for its key.
     */
    var selectedChatModel: ChatModel? = null

    var firebaseAdapter: ChatFirebaseAdapter? = null
    var mFirebaseDatabaseReference: DatabaseReference? = null
    var senderModel: UserModel? = null

    /**
     * Set by clickOtherProfileImage and reset in onPause.
     */
    var isOpenUser: Boolean = false
    /**
     * When true, the next send overwrites the selected message's text in both copies instead of
     * pushing a new message.
     */
    var isEdit: Boolean = false

    /**
     * Shared between the thumbnail and video upload callbacks in sendVideoFileFirebase; set to
     * empty on either failure and after each video success.
     */
    var uploadedImageUrl: String? = ""

    /**
     * Turns a content Uri into a file path by querying MediaStore's DATA column and reading the
     * first row. getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
     * and the finally block closes the cursor on every exit.
     */
    fun getPath(uri: Uri): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(uri, proj, null, null, null)
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Item ids that onContextItemSelected matches: 1 view, 2 edit, 3 delete.
     */
    internal val CONTEXT_MENU_VIEW = 1
    internal val CONTEXT_MENU_EDIT = 2
    internal val CONTEXT_MENU_DELETE = 3

    /**
     * If the user extra is missing, the screen finishes without building the chat.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatview)

        if (intent != null) {
            val b = intent.extras
            // The partner arrives as a Parcelable under IntentExtra.CHATVIEW_USER; when the extras
            // are missing it stays null.
            if (b != null) mSelectedUser = b.getParcelable(IntentExtra.CHATVIEW_USER)
        }

        if (mSelectedUser == null) {
            Toast.makeText(this,
                "User information is invalid. Please contact support team", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        mSelectedFullName = mSelectedUser?.name
        // Builds the room id from both uids. The same id is used under both users' channel nodes,
        // so the two copies describe one conversation.
        CHAT_ROOM = Utils.combineForChatChannel(FirebaseAuth.getInstance().currentUser?.uid!!,
            mSelectedUser?.userId!!)

        // Own channel node is <channel table>/<my uid>/<room>; CHAT_REFERENCE is its messages
        // child.
        CHANNEL_REFERENCE = "${DBInfo.TBL_CHANNEL}/${FirebaseAuth.getInstance().currentUser
            ?.uid}/$CHAT_ROOM"
        CHAT_REFERENCE = "${DBInfo.TBL_CHANNEL}/${FirebaseAuth.getInstance().currentUser
            ?.uid}/$CHAT_ROOM/${DBInfo.CHANNEL_MESSAGES}"

        // Partner's copy of the same room, under their uid; every new message is mirrored here.
        OPP_CHANNEL_REFERENCE = "${Channel.TABLE_NAME}/${mSelectedUser?.userId}/$CHAT_ROOM"
        OPP_CHAT_REFERENCE = "${Channel.TABLE_NAME}/${mSelectedUser?.userId}/$CHAT_ROOM/" +
            DBInfo.CHANNEL_MESSAGES

        val ivBack = findViewById(R.id.chatview_back) as ImageView
        ivBack.setOnClickListener(this)
        // bindViews must run before lerMessagensFirebase, because that method puts the layout
        // manager created in bindViews onto the RecyclerView.
        initMenuDialog()
        bindViews()
        // Sender stamped on every outgoing ChatModel, built once from a name, a photo URL and the
        // signed-in uid.
        senderModel = UserModel(FirebaseManager.instance?.ME?.name,
            FirebaseManager.instance?.ME?.photoUrl, FirebaseAuth.getInstance()
            .currentUser?.uid)
        lerMessagensFirebase()

        // Notification
        notifyRef = FirebaseDatabase.getInstance()
            .getReference(Notification.TBL_NAME)
            .child(FirebaseAuth.getInstance().currentUser?.uid)
            .child(Notification.TBL_CHAT_NAME)
        // Watches the signed-in user's chat notification node; childEventListener decides when the
        // node is cleared.
        notifyRef?.addChildEventListener(childEventListener)

        // Fills the action bar title and avatar bound in bindViews, looked up by the partner's
        // uid.
        Utils.loadName(applicationContext, tvOppName!!, mSelectedUser?.userId!!,
            mSelectedFullName!!)
        Utils.loadAvatar(applicationContext, ivOppAvatar!!, mSelectedUser?.userId!!)
    }

    /**
     * Only onChildChanged acts. The other callbacks, including onCancelled, ignore their events.
     */
    val childEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot?, previousChildName: String?) {

        }

        override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {
            // On the first change, the whole notification node is deleted, this listener removed
            // and the reference dropped, so later callbacks do nothing.
            notifyRef?.removeValue()
            notifyRef?.removeEventListener(this)
            notifyRef = null
        }

        override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {
        }

        override fun onChildRemoved(snapshot: DataSnapshot?) {
        }

        override fun onCancelled(error: DatabaseError?) {
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Clears the profile-tap guard so a tap works again after the user returns to the screen.
     */
    override fun onPause() {
        isOpenUser = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Dismisses any dialog and detaches the notification listener if it has not already removed
     * itself, so no database callback reaches the finished screen.
     */
    override fun onDestroy() {
        hideProgressDialog()
        if (notifyRef != null)
            notifyRef?.removeEventListener(childEventListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        hideKeyboard()
        super.onBackPressed()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.chatview_buttonMedia -> {
                showMenu()
            }
            R.id.chatview_buttonMessage -> {
                // Empty input does nothing here. Whitespace-only input passes this test and is
                // rejected with an alert inside sendMessageFirebase.
                if (!TextUtils.isEmpty(edMessage?.text.toString())) {
                    sendMessageFirebase()
                }
            }
            R.id.chatview_back -> {
                onBackPressed()
            }
            R.id.chatview_button_report -> {
                actionReport()
            }
        }
    }

    // Menu Dialog
    private fun initMenuDialog() {
        // Items come from R.menu.send_menu. The image item checks the storage permission before
        // opening the gallery; the camera item checks storage and camera permissions first.
        mMenuSheet = BottomSheet.Builder(this)
            .title(getString(R.string.post_media_title))
            .sheet(R.menu.send_menu)
            .listener { _, which ->
                when (which) {
                    R.id.menu_image -> photoGalleryIntent()
                    R.id.menu_camera -> verifyCameraStoragePermissions()
                }
                mMenuSheet?.dismiss()
            }.build()
    }

    private fun actionReport() {
    }

    private fun showMenu() {
        mMenuSheet?.show()
    }

    /**
     * Routes picker and camera results to the matching upload. Nothing is uploaded while the id
     * read from FirebaseManager is empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val id = FirebaseManager.instance?.ME?.userId

        if (!TextUtils.isEmpty(id)) {
            // Storage folder images/<id>. Gallery files, camera photos and video thumbnails all go
            // here.
            val storageRef = storage.getReference(FOLDER_STORAGE_IMG).child(
                FirebaseManager.instance?.ME?.userId ?: "")

            // Gallery and content requests are handled the same way: the returned content Uri is
            // uploaded as it is.
            if (requestCode == IMAGE_GALLERY_REQUEST ||
                requestCode == REQUEST_IMAGE_CONTENT) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val filePath = data.data
                    if (filePath != null) {
                        sendFileFirebase(storageRef, filePath)
                    }
                }
            } else if (requestCode == IMAGE_CAMERA_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns only a small bitmap in the
                    // "data" extra. It is compressed to JPEG at quality 90 before upload.
                    val thumbnail = data?.extras?.get("data") as? Bitmap
                    if (thumbnail != null) {
                        val bytes = ByteArrayOutputStream()
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                        val byteData = bytes.toByteArray()
                        sendByteFirebase(storageRef, byteData)
                    }
                }
            } else if (requestCode == REQUEST_VIDEO_CONTENT) {
                if (resultCode == Activity.RESULT_OK) {
                    // Video bytes go under video/<uid>, while the thumbnail goes to the image
                    // folder passed in as storageRef.
                    val videoRef = storage.getReference(FOLDER_STORAGE_VIDEO).child(FirebaseAuth
                        .getInstance().currentUser?.uid!!)

                    val selectedVideoUri = data?.data
                    if (selectedVideoUri != null) {
                        sendVideoFileFirebase(storageRef, videoRef, selectedVideoUri)
                    }
                }
            }
        }
    }

    private fun bindViews() {
        ivOppAvatar = findViewById(R.id.actionbar_avatar) as ImageView
        tvOppName = findViewById(R.id.actionbar_title) as TextView
        edMessage = findViewById(R.id.chatview_editTextMessage) as EditText
        btSendMessage = findViewById(R.id.chatview_buttonMessage) as TextView
        btSendMessage?.setOnClickListener(this)
        rvListMessage = findViewById(R.id.chatview_messageRecyclerView) as RecyclerView
        mLinearLayoutManager = LinearLayoutManager(this)
        // stackFromEnd anchors the list at the bottom so the newest messages stay in view.
        mLinearLayoutManager?.stackFromEnd = true
        btSendMedia = findViewById(R.id.chatview_buttonMedia) as ImageView
        btSendMedia?.setOnClickListener(this)
        val btnReport = findViewById(R.id.chatview_button_report) as Button
        btnReport.setOnClickListener(this)
    }

    private fun sendVideoFileFirebase(storageReference: StorageReference?,
                                      videoStorageReference: StorageReference?,
                                      file: Uri) {
        // Needs both references; if either is null, nothing happens.
        if (storageReference != null && videoStorageReference != null) {
            val key = FirebaseDatabase.getInstance().reference.child(Channel.CHANNEL_MESSAGES).push().key
            val videoFile = File(getPath(file))
            if (videoFile.exists()) {
                // Integer division truncates. A file of 60.9 MB gives 60 and is accepted, while 61
                // MB gives 61 and is rejected with a toast.
                val mbSize = videoFile.length() / 1024 / 1024

                if (mbSize > 60) {
                    Toast.makeText(this,
                        "Video file must be at most 60 MB", Toast.LENGTH_SHORT).show()
                    return
                }

                /*************** start thumbnail ****************/
				val curThumb = ThumbnailUtils.createVideoThumbnail(getPath(file),
					MediaStore.Images.Thumbnails.MICRO_KIND)
				val bytes = ByteArrayOutputStream()
				// Micro-kind thumbnail compressed to JPEG at quality 30, then uploaded as
				// <stamp>_gallery beside the images.
				curThumb.compress(Bitmap.CompressFormat.JPEG, 30, bytes)
				val data = bytes.toByteArray()

				// The stamp has second resolution. It names both Storage objects and becomes the
				// file name stored in the model.
				val name = DateFormat.format("yyyy-MM-dd_hhmmss", Date()).toString()

				val imageGalleryRef = storageReference.child(name + "" + "_gallery")
				val uploadTask = imageGalleryRef.putBytes(data)
				uploadTask.addOnFailureListener { uploadedImageUrl = "" }
						.addOnSuccessListener {
							val downloadUri = it.downloadUrl
							uploadedImageUrl = downloadUri.toString()
						}

				/*************** end thumbnail ****************/

				val fileRef = videoStorageReference.child(name + "" + "_video")
				// The video is uploaded from the original content Uri, not from the path found by
				// getPath. This upload and the thumbnail upload run independently.
				val fileUploadTask = fileRef.putFile(file)
				fileUploadTask.addOnFailureListener {
					uploadedImageUrl = ""
				}.addOnSuccessListener {

					// add thumbnail and path to model
					val downloadUri = it.downloadUrl
					// The model takes the video URL plus whatever thumbnail URL is held in
					// uploadedImageUrl when this callback runs.
					val fileModel = FileModel("video", downloadUri.toString(),
							uploadedImageUrl, name, "")
					val chatModel =
							ChatModel(senderModel, "", "" + Utils.getServerLongTime(), fileModel)
					uploadedImageUrl = ""
				}
            }
        }
    }

    private fun sendFileFirebase(storageReference: StorageReference?, file: Uri) {
        if (storageReference != null) {
            // Both upload callbacks hide this HUD again.
            showProgressHUD("")

            val name = DateFormat.format("yyyy-MM-dd_hhmmss", Date()).toString()

            // The object name is <stamp>_gallery under the folder passed in.
            val imageGalleryRef = storageReference.child(name + "" + "_gallery")
            val uploadTask = imageGalleryRef.putFile(file)
            uploadTask.addOnFailureListener { hideProgressHUD() }
                    .addOnSuccessListener {

                        // The single download URL fills both the file URL and the thumbnail URL
                        // fields of FileModel.
                        val downloadUri = it.downloadUrl
                        val fileModel = FileModel("img", downloadUri.toString(),
                                downloadUri.toString(), name, "")
                        val chatModel =
                                ChatModel(senderModel, "", "" + Utils.getServerLongTime(),
                                        fileModel)

                        // save chat data
                        val key = FirebaseDatabase.getInstance().reference
							.child(Channel.CHANNEL_MESSAGES).push().key
                        // push().key only generates an id on the client and writes nothing at that
                        // node. Using one key for both copies keeps them aligned, and push ids
                        // sort by creation time, so messages list in send order.
                        mFirebaseDatabaseReference!!.child(CHAT_REFERENCE).child(key).setValue(chatModel)
                        mFirebaseDatabaseReference!!.child(OPP_CHAT_REFERENCE).child(key)
                                .setValue(chatModel)

                        // For media, the channel summary gets fixed text rather than the file
                        // name.
                        saveChannels("Sent a media file")
                        hideProgressHUD()
                    }
        }
    }

    private fun sendByteFirebase(storageReference: StorageReference?, byteData: ByteArray) {
        if (storageReference != null) {
            showProgressHUD("")
            val name = DateFormat.format("yyyy-MM-dd_hhmmss", Date()).toString()
            // The content type is set explicitly because raw bytes carry no type of their own.
            val metadata = StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build()
            // Stored as <stamp>_camera.jpeg.
            val imgStorageRef = storageReference.child("$name" + "_camera.jpeg")
            val uploadTask = imgStorageRef.putBytes(byteData, metadata)
            // Listeners tied to this activity are removed when it stops, so after onStop neither
            // the database writes nor hideProgressHUD run from this upload.
            uploadTask.addOnSuccessListener(this) {
                                val downloadUri = it.downloadUrl
                                val fileModel = FileModel("img", downloadUri.toString(),
                                        downloadUri.toString(), name, "" + byteData.size)
                                val chatModel =
                                    ChatModel(senderModel, "", "" +
                                    Utils.getServerLongTime(), fileModel)

                                // save chat data
								val key = FirebaseDatabase.getInstance().reference
									.child(Channel.CHANNEL_MESSAGES).push().key
								mFirebaseDatabaseReference!!.child(CHAT_REFERENCE)
									.child(key).setValue(chatModel)
								mFirebaseDatabaseReference!!.child(OPP_CHAT_REFERENCE)
									.child(key).setValue(chatModel)

                                saveChannels("Sent a media file")
                                hideProgressHUD()
                            }
                            .addOnFailureListener(this) { hideProgressHUD() }
        }
    }

    private fun sendFileFirebase(storageReference: StorageReference?, file: File) {
        if (storageReference != null) {
            // Turns the file into a content Uri through the FileProvider authority
            // "com.belnovo.oops.fileprovider", which has to match a provider declared for the app.
            val photoURI = FileProvider.getUriForFile(this, "com.belnovo.oops.fileprovider", file)

            // Uploads straight to the given reference rather than to a stamped child, and shows no
            // HUD.
            val uploadTask = storageReference.putFile(photoURI)
            uploadTask.addOnFailureListener { }
                    .addOnSuccessListener {
                        val downloadUri = it.downloadUrl
                        val fileModel = FileModel("img", downloadUri.toString(),
                                downloadUri.toString(), file.name, "" + file.length())
                        val chatModel =
                            ChatModel(senderModel, "", "" + Utils.getServerLongTime(),
                                fileModel)

                        // save chat data
						val key = FirebaseDatabase.getInstance().reference
							.child(Channel.CHANNEL_MESSAGES).push().key
						mFirebaseDatabaseReference!!.child(CHAT_REFERENCE)
							.child(key).setValue(chatModel)
						mFirebaseDatabaseReference!!.child(OPP_CHAT_REFERENCE)
							.child(key).setValue(chatModel)

                        saveChannels("Sent a media file")
                    }
        }
    }

    /**
     * Saves the last message, its time and sender, and who and which room it is to both rooms.
     */
    private fun saveChannels(message: String) {
        // own chat_Tb
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_LASTMESSAGE).setValue(message)
        // Time is stored as a string of the server-based long from Utils.getServerLongTime.
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_TIME).setValue("" + Utils.getServerLongTime())
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_SENDERID).setValue(FirebaseAuth.getInstance().currentUser?.uid)
        // Own summary is marked read, and the partner's is marked unread further down, so only the
        // partner's channel shows the new message as unread.
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_ISREAD).setValue(true)
        // In the own node the partner's id and photo are stored; the partner's node stores my uid
        // and photo. Each side's summary therefore describes the other person.
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_OPPUSERID).setValue(mSelectedUser!!.userId)
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_PHOTOURL).setValue(mSelectedUser!!.photoUrl)
        mFirebaseDatabaseReference!!.child(CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_ID).setValue(CHAT_ROOM)
        // other's chat_Tb
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_OPPUSERID).setValue(FirebaseAuth.getInstance().currentUser?.uid)
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_PHOTOURL).setValue(FirebaseManager.instance?.ME?.photoUrl)
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_ID).setValue(CHAT_ROOM)
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_LASTMESSAGE).setValue(message)
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_TIME).setValue("" + Utils.getServerLongTime())
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_SENDERID).setValue(FirebaseAuth.getInstance().currentUser?.uid)
        mFirebaseDatabaseReference!!.child(OPP_CHANNEL_REFERENCE).child(
            DBInfo.CHANNEL_ISREAD).setValue(false)
    }

    private fun photoCameraIntent() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // Any failure to start the camera, such as no app handling the intent, is swallowed
            // and nothing is shown.
            startActivityForResult(captureIntent, IMAGE_CAMERA_REQUEST)
        } catch (ignored: Exception) {
        }

    }

    private fun photoGalleryIntent() {
        // If storage access is not granted, Utils.checkStoragePermission takes over.
        // onRequestPermissionsResult reopens the picker when the result arrives with
        // Utils.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
        if (ActivityCompat.checkSelfPermission(applicationContext,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			Utils.checkStoragePermission(this)
        }

        else {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select Image"),
                IMAGE_GALLERY_REQUEST)
        }
    }

    fun verifyCameraStoragePermissions() {
        // The camera opens only when both storage and camera are granted; otherwise
        // Utils.checkPermission asks, and onRequestPermissionsResult retries under
        // Utils.PERMISSIONS_REQUEST_PHOTO.
        if (ActivityCompat.checkSelfPermission(applicationContext,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {
			photoCameraIntent()
        }

        else {
            Utils.checkPermission(this)
        }
    }

    private fun sendMessageFirebase() {
        var message = edMessage?.text.toString()
        // All whitespace is removed here only to test for emptiness: input of "  \n " becomes ""
        // and ends in the alert. The text that is sent is trimmed separately below.
        message = Regex("""\s+""").replace(message, "")
        if (!TextUtils.isEmpty(edMessage?.text.toString()) && !TextUtils.isEmpty(message)) {
            // Trims leading whitespace. The possessive \s++$ on the next line trims trailing
            // whitespace, so "  hi there \n" becomes "hi there" with the inner space kept.
            message = Regex("""^\s*""").replaceFirst(edMessage?.text.toString(), "")
            message = Regex("""\s++$""").replace(message, "")
            edMessage?.setText(message)
            // An edit writes only the message field of the existing key in both copies. The
            // channel summary and the notification stay unchanged.
            if (isEdit) {
                mFirebaseDatabaseReference!!.child(CHAT_REFERENCE).child(selectedChatModel?.getkey()).
						child("message").setValue(message)
                mFirebaseDatabaseReference!!.child(OPP_CHAT_REFERENCE).child(selectedChatModel?.getkey()).
						child("message").setValue(message)
                selectedChatModel = null
                edMessage?.setText(null)
                isEdit = false
            } else {
                // save chat data
				val key = FirebaseDatabase.getInstance().reference
					.child(Channel.CHANNEL_MESSAGES).push().key
				// A text message carries no FileModel.
				val chatModel = ChatModel(senderModel, message, "" +
					Utils.getServerLongTime(), null)
				mFirebaseDatabaseReference!!.child(CHAT_REFERENCE).child(key)
					.setValue(chatModel)
				mFirebaseDatabaseReference!!.child(OPP_CHAT_REFERENCE).child(key)
					.setValue(chatModel)
                saveChannels(message)

				// push notification
				val notification = Notification()
				// The message text becomes the notification title, and the time uses the same
				// server-based clock as the message.
				notification.title = message
				notification.read = true
				notification.time = Utils.getServerLongTime()
				notification.name = FirebaseManager.instance?.ME?.name!!

				// Update Firebase
				val childUpdates = HashMap<String, Any>()
				// Keyed by room under the partner's uid, so each new text replaces the previous
				// notification for this room instead of adding another. On a partner with this
				// screen open, a change to an existing entry reaches their onChildChanged, which
				// deletes their whole chat notification node.
				childUpdates["/" + Notification.TBL_NAME + "/" +
					mSelectedUser?.userId + "/" + Notification.TBL_CHAT_NAME + "/" +
					CHAT_ROOM] = notification.toMap()

				FirebaseDatabase.getInstance().reference.updateChildren(childUpdates)
                edMessage?.setText(null)
            }
        } else {
            // alert
            AlertFactory.showAlert(this,
                "Warning",
                "Please type valid message",
                "Ok",
                "", object : AlertFactoryClickListener {
                    override fun onClickYes(dialog: AlertDialog) {
                    }

                    override fun onClickNo(dialog: AlertDialog) {
                    }

                    override fun onClickDone(dialog: AlertDialog) {
                        dialog.dismiss()
                    }
                })
            // After a rejected send, the field is cleared and focused again.
            edMessage?.setText("")
            edMessage?.requestFocus()
        }
    }

    private fun lerMessagensFirebase() {
        // Opening the chat marks the signed-in user's channel as read.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().reference
        mFirebaseDatabaseReference?.child(CHANNEL_REFERENCE)?.child(DBInfo.CHANNEL_ISREAD)?.
			setValue(true)
        // The adapter reads only the signed-in user's copy at CHAT_REFERENCE; the partner's copy
        // is written but never read here.
        firebaseAdapter = ChatFirebaseAdapter(applicationContext,
            mFirebaseDatabaseReference!!.child(CHAT_REFERENCE),
            mSelectedUser!!, this)
        firebaseAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Scrolls to the first inserted item, which also happens during the initial load,
                // when the adapter inserts the existing messages.
                rvListMessage?.smoothScrollToPosition(positionStart)
            }
        })
        rvListMessage?.layoutManager = mLinearLayoutManager
        rvListMessage?.adapter = firebaseAdapter
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
											grantResults: IntArray) {
        // Retries the blocked action by checking the live permission state rather than
        // grantResults. If access is still missing, it shows an alert pointing to app settings.
        if (requestCode == Utils.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
			if (ActivityCompat.checkSelfPermission(applicationContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
				photoGalleryIntent()
			}

			else {
				AlertFactory.showAlert(this,
					"", "Check your permissions in Settings -> Apps -> \\n\" + \"Oops -> Permissions")
			}
        }

        else if (requestCode == Utils.PERMISSIONS_REQUEST_PHOTO) {
			// The camera path needs both storage and camera before photoCameraIntent runs again.
			if (ActivityCompat.checkSelfPermission(applicationContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(applicationContext,
				Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED) {
				photoCameraIntent()
			}

			else {
				AlertFactory.showAlert(this,
					"", "Check your permissions in Settings -> Apps -> \\n\" + \"Oops -> Permissions")
			}
        }
    }

    private fun showProgressDialog(text: String) {
        // Created lazily and then reused. From Lollipop on it uses the default theme, and older
        // versions use the holo light theme. It cannot be cancelled by back or by touch.
        if (mProgressDialog == null) {
            mProgressDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ProgressDialog(this)
            else ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setCanceledOnTouchOutside(false)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.isIndeterminate = true
        }
        mProgressDialog?.setMessage(text)
        mProgressDialog?.show()
    }

    private fun hideProgressDialog() {
        mProgressDialog?.dismiss()
        // Clearing the field makes the next show build a fresh dialog.
        mProgressDialog = null
    }

    private fun showProgressHUD(text: String) {
        // Dismisses any earlier HUD so that two never stack.
        mProgressDialogHUD?.dismiss()
        mProgressDialogHUD = ProgressHUD.show(this, text, true)
        mProgressDialogHUD?.show()
    }

    private fun hideProgressHUD() {
        mProgressDialogHUD?.dismiss()
        mProgressDialogHUD = null
    }

    /**
     * These live in the companion object, so the path strings belong to the process rather than to
     * one screen, and each onCreate overwrites them.
     */
    companion object {
        val FOLDER_STORAGE_IMG = "images"
        val FOLDER_STORAGE_VIDEO = "video"
        /**
         * Request codes 5001 to 5004 separate gallery, camera, content and video results in
         * onActivityResult.
         */
        var IMAGE_GALLERY_REQUEST = 5001
        var IMAGE_CAMERA_REQUEST = 5002
        val REQUEST_IMAGE_CONTENT = 5003
        val REQUEST_VIDEO_CONTENT = 5004
        internal var CHAT_REFERENCE = ""
        internal var CHANNEL_REFERENCE = ""
        internal var OPP_CHAT_REFERENCE = ""
        internal var OPP_CHANNEL_REFERENCE = ""
        internal var CHAT_ROOM = ""
        var TAG = "ChatViewActivity"
        var REQUEST_EXTERNAL_STORAGE = 1

        var PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
    }

    override fun clickImageChat(view: View, position: Int, nameUser: String,
                                urlPhotoUser: String, urlPhotoClick: String) {
        // The fullscreen viewer receives the clicked image's URL under "image_path".
        val intent = Intent(this, ImageFullscreenActivity::class.java)
        intent.putExtra("image_path", urlPhotoClick)
        startActivity(intent)
    }

    override fun clickVideoChat(view: View, position: Int, nameUser: String,
                                urlPhotoUser: String, urlVideoClick: String) {
    }

    override fun clickImageMapChat(view: View, position: Int, latitude: String, longitude: String) {
    }

    override fun onLongClickItem(index: Int, model: ChatModel) {
        // A long press only remembers the message; the context menu items act on it later.
        selectedChatModel = model
    }

    override fun clickOtherProfileImage(index: Int, model: ChatModel) {
        if (!isOpenUser) {
            isOpenUser = true
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu,
									 v: View,
									 menuInfo: ContextMenu.ContextMenuInfo) {

        menu.close()
        super.onCreateContextMenu(menu, v, menuInfo)

        if (selectedChatModel != null) {

            if (TextUtils.equals(selectedChatModel!!.userModel.getuserid(),
                FirebaseAuth.getInstance().currentUser?.uid)) {
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // With no long-pressed message, the selection is passed straight to super.
        if (selectedChatModel == null) {
            return super.onContextItemSelected(item)
        }
        when (item.itemId) {
            CONTEXT_MENU_VIEW -> {

            }
            CONTEXT_MENU_EDIT -> {
                // Loads the text into the input with the cursor at its end. The next send then
                // takes the edit branch of sendMessageFirebase.
                val message = selectedChatModel?.message
                edMessage?.setText(message)
                edMessage?.setSelection(message!!.length)
                isEdit = true
            }
            CONTEXT_MENU_DELETE -> {
                // Removes only the signed-in user's copy by key; the partner's copy and the
                // channel summaries are left as they are.
                mFirebaseDatabaseReference!!.child(CHAT_REFERENCE).child(selectedChatModel?.getkey()).
						removeValue()
                selectedChatModel = null
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Hides the soft keyboard only when some view has focus; onBackPressed calls this before
     * leaving.
     */
    fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
