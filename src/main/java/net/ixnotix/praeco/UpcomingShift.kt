package net.ixnotix.praeco

import java.time.LocalDate

/** A shift from the current user with the liturgical day context needed to display it. */
data class UpcomingShift(
    val date: LocalDate,
    val feast: String?,
    val colorClass: String?,
    val massName: String?,
    val lectionary: String?,
    val shift: Shift,
)
