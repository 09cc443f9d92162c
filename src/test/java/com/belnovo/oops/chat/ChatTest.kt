/*
 * Exercises messaging between the fixture's customer and driver. The Messages tab lists rooms
 * stored under channel/<uid>/<room> and opens or deletes them. ChatViewActivity stores text and
 * images in both users' copies of a room and writes a notification for the receiver. Smaller tests
 * cover date formatting, model ordering, dialog state across recreation and the push service.
 * Rooms are written into the database before sign-in, so the tab reads them when it loads.
 */
package com.belnovo.oops.chat

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.TestSupport.db
import com.belnovo.oops.chat.ChatFixture.rows
import com.belnovo.oops.activities.ChatViewActivity
import com.belnovo.oops.activities.ImageFullscreenActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.Channel
import com.belnovo.oops.models.RideStatus
import com.belnovo.oops.models.User
import com.belnovo.oops.services.MyFirebaseMessagingService
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.WaitAlert
import com.belnovo.oops.views.WaitAlertClickListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Before
    fun setUp() = ChatFixture.setUp()

    @Test
    fun messagesTabListsOpensAndDeletesRooms() {
        val me = ChatFixture.customer
        val opp = ChatFixture.driver
        // Utils derives the room id from both user ids, and the same key is used in both users'
        // channels.
        val room = Utils.combineForChatChannel(me.userId, opp.userId)
        // isRead false makes the row appear selected; the driver's copy below is seeded with true
        // and is not selected.
        FirebaseDatabase.getInstance().getReference("channel/${me.userId}/$room").setValue(mapOf("channelId" to room,
                "oppUserId" to opp.userId, "lastMessage" to "See you soon", "time" to "1700000000000", "isRead" to false))
        val home = ChatFixture.signIn(me)
        home.findViewById<View>(R.id.customer_bottom_messages).performClick()
        TestSupport.idle()

        val list = home.findViewById<RecyclerView>(R.id.messages_recyclerview)
        // single fails unless exactly one room is listed.
        val row = rows(list).single()
        assertEquals("Dan Driver", row.findViewById<TextView>(R.id.message_listitem_name).text.toString())
        assertEquals("See you soon", row.findViewById<TextView>(R.id.message_listitem_message).text.toString())
        assertTrue(row.findViewById<View>(R.id.message_listitem_container).isSelected)

        // A tap on the avatar opens the chat too and leaves the row's tap working.
        row.findViewById<View>(R.id.message_listitem_avatar).performClick()
        TestSupport.idle()
        // Reading the intent pops it, so the row tap below is checked on its own.
        assertEquals(ChatViewActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        row.findViewById<View>(R.id.content).performClick()
        TestSupport.idle()
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(ChatViewActivity::class.java.name, chat.component!!.className)
        assertEquals(opp.userId, chat.getParcelableExtra<User>(IntentExtra.CHATVIEW_USER)!!.userId)
        // Opening the room marks this user's copy as read.
        assertEquals(true, db("channel/${me.userId}/$room/isRead"))

        // Delete asks first. Confirming removes this user's copy and shows the empty view.
        rows(list).single().findViewById<View>(R.id.message_listitem_detail_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_alert_yes).performClick()
        TestSupport.idle()
        assertNull(db("channel/${me.userId}/$room"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.messages_empty).visibility)

        FirebaseDatabase.getInstance().getReference("channel/${opp.userId}/$room").setValue(mapOf("channelId" to room,
                "oppUserId" to me.userId, "lastMessage" to "On my way", "time" to "1700000000000", "isRead" to true))
        // Signing in the driver replaces the customer's session.
        val rider = ChatFixture.signIn(opp)
        rider.findViewById<View>(R.id.rider_bottom_messages).performClick()
        TestSupport.idle()
        val riderRow = rows(rider.findViewById(R.id.messages_recyclerview)).single()
        assertEquals("Cat Customer", riderRow.findViewById<TextView>(R.id.message_listitem_name).text.toString())
        assertFalse(riderRow.findViewById<View>(R.id.message_listitem_container).isSelected)
    }

    @Test
    fun riderRoomAvatarOpensTheChatAndALeftTabOpensNothing() {
        val me = ChatFixture.driver
        val room = Utils.combineForChatChannel(me.userId, ChatFixture.customer.userId)
        FirebaseDatabase.getInstance().getReference("channel/${me.userId}/$room").setValue(mapOf("channelId" to room,
                "oppUserId" to ChatFixture.customer.userId, "lastMessage" to "On my way", "time" to "1700000000000", "isRead" to false))
        val rider = ChatFixture.signIn(me)
        ChatFixture.click(rider, R.id.rider_bottom_messages)
        val list = rider.findViewById<RecyclerView>(R.id.messages_recyclerview)
        // Both the avatar and the row content must start the chat.
        for (id in listOf(R.id.message_listitem_avatar, R.id.content)) {
            rows(list).single().findViewById<View>(id).performClick()
            TestSupport.idle()
            assertEquals(ChatViewActivity::class.java.name, shadowOf(rider).nextStartedActivity.component!!.className)
        }

        // A row tap followed at once by a switch to the Profile tab, before idling, must start no
        // chat. generateSequence drains every started intent until null, and none may be the chat
        // screen.
        rows(list).single().findViewById<View>(R.id.content).performClick()
        rider.findViewById<View>(R.id.rider_bottom_profile).performClick()
        rider.fragmentManager.executePendingTransactions()
        TestSupport.idle()
        assertFalse(generateSequence { shadowOf(rider).nextStartedActivity }.any { it.component?.className == ChatViewActivity::class.java.name })
    }

    private fun openChat(): ChatViewActivity {
        ChatFixture.signIn(ChatFixture.customer)
        val intent = Intent().putExtra(IntentExtra.CHATVIEW_USER, ChatFixture.driver)
        // The customer is signed in, and the driver is passed as a Parcelable User under
        // CHATVIEW_USER.
        return Robolectric.buildActivity(ChatViewActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the room's messages map as stored in one user's channel, or null when there are none
     * yet.
     */
    private fun messages(uid: String) = db("channel/$uid/" + Utils.combineForChatChannel(ChatFixture.customer.userId,
            ChatFixture.driver.userId) + "/messages") as Map<*, *>?

    @Test
    fun sendTextReachesBothSidesAndNotifiesTheOther() {
        val chat = openChat()
        val edit = chat.findViewById<EditText>(R.id.chatview_editTextMessage)
        // Whitespace-only text is refused with an alert, and nothing is stored.
        edit.setText("   ")
        chat.findViewById<View>(R.id.chatview_buttonMessage).performClick()
        TestSupport.idle()
        assertEquals("Please type valid message", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_alert_message).text.toString())
        assertNull(messages(ChatFixture.customer.userId))

        // Leading and trailing spaces are trimmed before the message is stored.
        edit.setText(" Hello there ")
        chat.findViewById<View>(R.id.chatview_buttonMessage).performClick()
        TestSupport.idle()
        val sent = messages(ChatFixture.customer.userId)!!.values.single() as Map<*, *>
        assertEquals("Hello there", sent["message"])
        // The same message map is stored in both users' channels.
        assertEquals(sent, messages(ChatFixture.driver.userId)!!.values.single())
        val room = Utils.combineForChatChannel(ChatFixture.customer.userId, ChatFixture.driver.userId)
        // The receiver gets a notification titled with the message text under
        // notifications/<uid>/chat/<room>, and its copy of the room becomes unread.
        assertEquals("Hello there", db("notifications/${ChatFixture.driver.userId}/chat/$room/title"))
        assertEquals(false, db("channel/${ChatFixture.driver.userId}/$room/isRead"))
        edit.setText("See you")
        chat.findViewById<View>(R.id.chatview_buttonMessage).performClick()
        // Both messages fit in the laid-out conversation.
        val rows = rows(chat.findViewById(R.id.chatview_messageRecyclerView))
        assertEquals(listOf("Hello there", "See you"), rows.map { it.findViewById<TextView>(R.id.txtMessage).text.toString() })
    }

    @Test
    fun galleryPhotoIsUploadedAndOpensFullScreen() {
        val chat = openChat()
        // With storage permission granted, the media button shows its choices without asking for
        // permission.
        shadowOf(chat.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.chatview_buttonMedia).performClick()
        // The media choices appear in a dialog holding a list of menu items, and find walks the
        // dialog's views to reach that list.
        val sheet = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        // The image entry is found by its menu id rather than by position.
        val photo = (0 until sheet.adapter.count).first { (sheet.adapter.getItem(it) as MenuItem).itemId == R.id.menu_image }
        sheet.performItemClick(null, photo, 0)
        val pick = shadowOf(chat).nextStartedActivityForResult
        val picture = File(chat.cacheDir, "picked.jpg")
        // An 8 by 8 bitmap compressed as JPEG at quality 90 serves as the picked picture.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The pick result is returned with the file's Uri as data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        TestSupport.idle()

        val file = (messages(ChatFixture.customer.userId)!!.values.single() as Map<*, *>)["file"] as Map<*, *>
        val stored = File(Uri.parse(file["url_file"] as String).path!!)
        // The upload lands in the cache's firebase-storage/images/<uid> folder, with the same
        // length as the picked file.
        assertEquals(File(chat.cacheDir, "firebase-storage/images/${ChatFixture.customer.userId}"), stored.parentFile)
        assertEquals(picture.length(), stored.length())
        rows(chat.findViewById(R.id.chatview_messageRecyclerView)).single().findViewById<View>(R.id.img_chat).performClick()
        val full = shadowOf(chat).nextStartedActivity
        assertEquals(ImageFullscreenActivity::class.java.name, full.component!!.className)
        // The full-screen intent carries the stored url, not the picked file's path.
        assertEquals(file["url_file"], full.getStringExtra("image_path"))
        // Building the full-screen screen with that intent must not fail.
        Robolectric.buildActivity(ImageFullscreenActivity::class.java, full).setup()

        // The photo came first: the driver's Messages tab lists the room under the sender, unread; the sender's room is read.
        val room = Utils.combineForChatChannel(ChatFixture.customer.userId, ChatFixture.driver.userId)
        assertEquals(true, db("channel/${ChatFixture.customer.userId}/$room/isRead"))
        val rider = ChatFixture.signIn(ChatFixture.driver)
        ChatFixture.click(rider, R.id.rider_bottom_messages)
        val row = rows(rider.findViewById(R.id.messages_recyclerview)).single()
        assertEquals("Cat Customer", row.findViewById<TextView>(R.id.message_listitem_name).text.toString())
        assertTrue(row.findViewById<View>(R.id.message_listitem_container).isSelected)
    }

    @Test
    fun chatWithoutItsUserClosesWithANotice() {
        // The chat is opened with an empty intent, so there is no user extra.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(ChatFixture.customer.userEmail, "secret1")
        val chat = Robolectric.buildActivity(ChatViewActivity::class.java, Intent()).setup().get()
        assertTrue(chat.isFinishing)
        assertEquals("User information is invalid. Please contact support team", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alertAndWaitOfARotatedScreenDoNotMuteTheNext() {
        ChatFixture.signIn(ChatFixture.customer)
        val screen = Robolectric.buildActivity(ChatViewActivity::class.java, Intent().putExtra(IntentExtra.CHATVIEW_USER, ChatFixture.driver)).setup()
        // Runs twice, recreating the activity before the second pass. Each pass records whether a
        // permission-denied alert appeared and which wait dialog was shown.
        val (alerts, waits) = (1..2).map {
            if (it == 2) screen.recreate()
            val dialogs = ShadowDialog.getShownDialogs().size
            screen.get().onRequestPermissionsResult(Utils.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
            val alerted = ShadowDialog.getShownDialogs().size > dialogs
            WaitAlert.showAlert(screen.get(), "Searching driver...", object : WaitAlertClickListener {
                override fun onWaitCancel(dialog: Dialog) = dialog.dismiss()
            })
            Pair(alerted, WaitAlert.waitDialog)
        }.unzip()
        WaitAlert.closeWait()
        // Both passes must alert, and the second wait dialog must be a new object. Dialog state
        // kept in AlertFactory and WaitAlert from the destroyed screen must not block the
        // recreated one.
        assertEquals(listOf(true, true, true), alerts + (waits[0] !== waits[1]))
    }

    @Test
    fun olderMessagesShowTheirDate() {
        // Dates one year back, and one month and one day back, are both expected to show a full
        // date with the year.
        val yearAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        val monthAndDayAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -1); add(Calendar.DATE, -1) }.timeInMillis
        // converteTimestamp gives the full month name and converteTimestampRate the short one,
        // each with day and year.
        assertEquals(listOf(SimpleDateFormat("MMMM dd, yyyy").format(Date(yearAgo)), SimpleDateFormat("MMM dd, yyyy").format(Date(yearAgo)),
                SimpleDateFormat("MMMM dd, yyyy").format(Date(monthAndDayAgo))),
                listOf(Utils.converteTimestamp("$yearAgo", false), Utils.converteTimestampRate(yearAgo, false), Utils.converteTimestamp("$monthAndDayAgo", false)))
    }

    @Test
    fun channelMapAndNotificationAndRideStatusOrder() {
        // toMap keeps name and lastMessage under those keys.
        val map = Channel().apply { name = "Dan Driver"; lastMessage = "See you soon" }.toMap()
        // The expected order puts the newest time first. The two with equal times keep their order
        // because sorted is stable.
        val (a, b, newest) = listOf(1L, 1L, 2L).map { t -> com.belnovo.oops.models.Notification().apply { time = t } }
        // The expected result puts x before y, although y is given first.
        val (x, y) = listOf("x", "y").map { id -> RideStatus().apply { driverId = id } }
        assertEquals(listOf("Dan Driver", "See you soon", listOf(newest, a, b), listOf(x, y)),
                listOf(map["name"], map["lastMessage"], listOf(a, b, newest).sorted(), listOf(y, x).sorted()))
    }

    @Test
    fun pushMessageShowsNotification() {
        val push = Intent().putExtra("gcm.notification.title", "Dan Driver").putExtra("gcm.notification.body", "I am outside")
        // The service is created and handed the push intent through startCommand.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, push).create().startCommand(0, 1).get()
        // Exactly one notification must be posted, carrying the push title and body as its title
        // and text.
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Dan Driver", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("I am outside", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the type, or null if there is none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
}
