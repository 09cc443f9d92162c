/*
 * Formats a count of minutes as hours and leftover minutes for display.
 */
package com.belnovo.oops.utils

object HoursConverter {

    /**
     * 45 gives "45 min", 125 gives "2 h 5 min", 120 gives "2 h".
     */
    fun convertMinute(minutes: Long): String {
        // Integer division means negative input keeps its sign in the minutes, so -30 gives "-30
        // min".
        val hours = minutes / 60
        val rest = minutes % 60
        if (hours == 0L) return "$rest min"
        return if (rest == 0L) "$hours h" else "$hours h $rest min"
    }
}
