package net.ixnotix.praeco

/** Data for a screen; [savedAt] (epoch ms) tells when a saved copy shown offline was saved, null for fresh data. */
data class Loaded<T>(val value: T, val savedAt: Long? = null)
