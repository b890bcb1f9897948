package net.ixnotix.praeco

/** One event on a day: an optional time label and a description. */
data class CalEvent(
    val timeLabel: String?,
    val description: String
)
