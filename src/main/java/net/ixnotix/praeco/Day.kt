package net.ixnotix.praeco

import java.time.LocalDate

/** One day of a month's schedule. */
data class Day(
    val date: LocalDate,
    val inMonth: Boolean,
    val colorClass: String?,
    val feast: String?,
    val masses: List<Mass>,
    val events: List<CalEvent>,
)
