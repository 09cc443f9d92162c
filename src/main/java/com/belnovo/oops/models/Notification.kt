/*
 * Holds one notification record, with a string type drawn from NotifType and a time used for
 * ordering. The companion's equals compares two records field by field, toMap turns a record into
 * a key-value map under DBInfo keys, and compareTo orders records by time, newest first.
 */
package com.belnovo.oops.models

import android.text.TextUtils
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude

class Notification : Comparable<Notification> {
    var name: String = ""
    var key: String = ""
    var type: String = NotifType.ITEMBUY
    var metaID: String = ""
    var title: String = ""
    var items: Map<String, String> = HashMap()
    var time: Long = 0
    var read = false

    object NotifType {
        val ITEMLIKE = "itemLike"
        val ITEMORDERED = "itemOrdered"
        val ITEMBUY = "itemBuy"
    }

    companion object {
        val TBL_NAME = "notifications"
        val TBL_CHAT_NAME = "chat"
        /**
         * Compares key, type, metaID, title, read and name but not time or items, so two records
         * that differ only in those two fields count as equal. TextUtils.equals also treats two
         * nulls as equal.
         */
        fun equals(model: Notification, itemModel: Notification): Boolean {
            return TextUtils.equals(model.key, itemModel.key)
                    && TextUtils.equals(model.type, itemModel.type)
                    && TextUtils.equals(model.metaID, itemModel.metaID)
                    && TextUtils.equals(model.title, itemModel.title)
                    && model.read == itemModel.read
                    && TextUtils.equals(model.name, itemModel.name)
        }
    }

    @Exclude
    fun toMap(): Map<String, Any> {
        val result = HashMap<String, Any>()
        result[DBInfo.NOTIFICATION_NAME] = name
        result[DBInfo.NOTIFICATION_KEY] = key
        result[DBInfo.NOTIFICATION_TYPE] = type
        result[DBInfo.NOTIFICATION_METAID] = metaID
        result[DBInfo.NOTIFICATION_TIME] = time
        result[DBInfo.NOTIFICATION_TITLE] = title
        result[DBInfo.NOTIFICATION_READ] = read
        result[DBInfo.NOTIFICATION_ITEMS] = items
        return result
    }

    // Newest notifications sort first
    override fun compareTo(other: Notification): Int {
        // For times 5 and 9, a(5).compareTo(b(9)) is 9.compareTo(5), which is positive, so b sorts
        // ahead of a.
        return other.time.compareTo(this.time)
    }
}
