package net.ixnotix.praeco

/** One scheduled lector-shift alarm. */
data class Reminder(val id: Int, val at: Long, val title: String, val text: String)
