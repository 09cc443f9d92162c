/*
 * StripeModel holds one customer's entry from stripe_customers: customer and account ids, maps of
 * sources, secrets and sourceIds, and last4 and brand strings.
 */
package com.belnovo.oops.models

import java.util.HashMap

class StripeModel {

    var customer_id: String = ""

    var account_id: String = ""

    var sources: Map<String, Any>? = HashMap()

    var secrets: MutableMap<String, String>? = HashMap()

    var sourceIds: MutableMap<String, String>? = HashMap()

    var last4: String = ""

    var brand: String = ""

    companion object {

        val TABLE_NAME = "stripe_customers"
    }
}
