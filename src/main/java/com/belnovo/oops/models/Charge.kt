/*
 * Plain holder for a charge's status and transfer, both defaulting empty.
 */
package com.belnovo.oops.models

class Charge {

    var status = ""
    var transfer = ""

}
