package net.ixnotix.praeco

/** Readings from one lectionary, with an optional source link. */
data class MassReadings(
    val name: String,
    val lectionary: String?,
    val url: String?,
    val readings: List<Reading>,
)
