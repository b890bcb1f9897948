package net.ixnotix.praeco

/** One reading for a day: its type, reference and text. */
data class Reading(val type: String, val reference: String, val text: String)
