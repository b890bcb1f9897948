package net.ixnotix.praeco

/** The server's e-mail reminder setting for the signed-in user. */
data class EmailReminderPref(val enabled: Boolean, val available: Boolean, val hasEmail: Boolean)
