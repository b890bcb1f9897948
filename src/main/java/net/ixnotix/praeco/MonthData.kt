package net.ixnotix.praeco

/** One month of days, with a display label. */
data class MonthData(
    val year: Int,
    val month: Int,
    val label: String,
    val days: List<Day>,
)
