/*
 * Models a chat channel summary that is flattened into a DBInfo-keyed map for the Firebase
 * database and ordered by its time text, or by name when a time is missing.
 */
package com.belnovo.oops.models

import android.text.TextUtils
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude

class Channel: Comparable<Channel> {

    var channelId = ""
    var time = ""
    var senderId = ""
    var name = ""
    var lastMessage = ""
    var oppUserId = ""
    var isRead = true
    var photoUrl = ""

    companion object {
        val TABLE_NAME = "channel"

        val CHANNEL_MESSAGES = "messages"
    }

    @Exclude
    fun toMap(): Map<String, Any> {
        val result = HashMap<String, Any>()
        result[DBInfo.CHANNEL_ID] = channelId
        result[DBInfo.CHANNEL_TIME] = time
        result[DBInfo.CHANNEL_SENDERID] = senderId
        result[DBInfo.CHANNEL_NAME] = name
        result[DBInfo.CHANNEL_LASTMESSAGE] = lastMessage
        result[DBInfo.CHANNEL_OPPUSERID] = oppUserId
        result[DBInfo.CHANNEL_ISREAD] = isRead
        result[DBInfo.CHANNEL_PHOTOURL] = photoUrl
        return result
    }

    // Newest first by time; falls back to case-insensitive name order when a time is missing
    override fun compareTo(other: Channel): Int {
        var i = 0
        // time holds a number as text; a non-numeric time makes toLong throw
        // NumberFormatException. Example: times "300" and "100" give -1.
        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(other.time)) {
            if (time.toLong() > other.time.toLong()) {
                i = -1
            } else if (time.toLong() < other.time.toLong()) {
                i = 1
            }
        } else {
            // Reached when either time is empty; e.g. "Bob" against "alice" compares "bob" with
            // "alice" and gives a positive result, so alice comes first.
            val selfName = name.toLowerCase()
            val itemName = other.name.toLowerCase()
            i = selfName.compareTo(itemName)
        }
        return i
    }
}
