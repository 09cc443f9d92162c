/*
 * Holds role name strings and a mutable, process-wide current role that starts empty.
 */
package com.belnovo.oops.constants

class UserType {
    companion object {
        val USER_CUSTOMER = "customer"
        val USER_RIDER = "rider"
        val USER_ADMIN = "admin"
        val USER_EMPTY = ""
        var userType = USER_EMPTY
    }
}
