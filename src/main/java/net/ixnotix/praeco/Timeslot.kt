/*
 * Immutable data class; equality compares id, title, meta and active.
 */
package net.ixnotix.praeco

data class Timeslot(
    val id: Int,
    val title: String,
    val meta: String,
    val active: Boolean,
)
