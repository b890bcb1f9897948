package net.ixnotix.praeco

/** Jedna služba: termín, lektor a pozice. */
data class Shift(
    val id: Int,
    val time: String?,
    val timeLabel: String,
    val note: String?,
    val lectorId: Int?,
    val lectorName: String,
    val positionName: String?
)
