/*
 * Maps payment card brand names to the drawable IDs of their logo icons.
 */
package com.belnovo.oops.constants

import com.belnovo.oops.R

object ImageResources {
    /**
     * Both "Unknown" and a blank name resolve to the same fallback icon; any other unlisted name
     * gives null from a plain get.
     */
    val TEMPLATE_RESOURCE_MAP: Map<String, Int> = hashMapOf(
        "American Express" to R.drawable.ic_amex,
        "Diners Club" to R.drawable.ic_diners,
        "Discover" to R.drawable.ic_discover,
        "JCB" to R.drawable.ic_jcb,
        "MasterCard" to R.drawable.ic_mastercard,
        "Visa" to R.drawable.ic_visa,
        "Unknown" to R.drawable.ic_unknown,
        "" to R.drawable.ic_unknown
    )
}
