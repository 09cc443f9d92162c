/*
 * Holds the string keys for putting and reading Intent extras between screens, so the sender and
 * receiver must use the same constant.
 */
package com.belnovo.oops.constants

object IntentExtra {
    val KEY_USERTYPE = "user_type"
    val KEY_USERLOGIN = "user_login"
    val USER_PROFILE = "user_profile"
    val USER_RATE = "user_rate"
    val CHATVIEW_USER = "chatview_user"
    val PHOTO_EDITABLE = "photo_editable"
    val PHOTO_ITEM = "photo_item"
    /**
     * The stored key is "tutorial", not a string matching the constant's name, so readers must go
     * through FROM_MAIN.
     */
    val FROM_MAIN = "tutorial"
    /**
     * Same string as UserType.USER_CUSTOMER, but used here only as an extra key.
     */
    val CUSTOMER = "customer"
    val PROOFIMAGE_SIGNUP = "proofimage_signup"
    val PROOFIMAGE_DATA = "proofimage_data"
    val CARD_ITEM = "card_item"
    val RIDE_ITEM = "ride_item"
    val REPORT_ITEM = "report_item"
    val CUSTOMER_ID = "customer_id"
    val GOOGLEPLACE_ITEM = "googleplace_item"
    val PROOFIMAGE_ITEM = "proofimage_item"
    val RIDE_COST = "ride_cost"
    val BOOK_ITEM = "book_item"
    val USER_ID_EXTRA = "user_id_extra"
    val BANKACCOUNT_ID = "bankaccount_id"
}
