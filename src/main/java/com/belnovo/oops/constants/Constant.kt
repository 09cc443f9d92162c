/*
 * Groups app-wide constants: seat type codes, a fee, location update thresholds, a distance and
 * split ratios.
 */
package com.belnovo.oops.constants

object Constant {

    val SEATTYPE_FOUR = 0
    val SEATTYPE_SIX = 1
    val SEATTYPE_SHARE = 2

    val APP_FEE = 1
    val MIN_UPDATE_DISTANCE = 100F
    val MIN_UDPATE_TIME: Long = 500L
    val DISTANCE = 32.2

    val TOTAL_RATIO = 2.38
    /**
     * DRIVER_RATIO and OWNER_RATIO add up to exactly 1.0.
     */
    val DRIVER_RATIO = 0.42
    val OWNER_RATIO = 0.58
}
