/*
 * Plain holder for a card's brand and last4, both defaulting empty.
 */
package com.belnovo.oops.models

class Card {

    var brand = ""
    var last4 = ""
}
