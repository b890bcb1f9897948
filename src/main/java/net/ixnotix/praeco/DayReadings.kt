package net.ixnotix.praeco

import java.time.LocalDate

/** The readings of one date, per mass. */
data class DayReadings(val date: LocalDate, val feast: String?, val masses: List<MassReadings>)
