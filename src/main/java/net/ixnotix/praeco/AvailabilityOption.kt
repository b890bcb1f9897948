/*
 * Pairs an id with a name, with data-class value equality.
 */
package net.ixnotix.praeco

data class AvailabilityOption(val id: Int, val name: String)
