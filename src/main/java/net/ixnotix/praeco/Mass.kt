package net.ixnotix.praeco

/** One mass and its shifts. */
data class Mass(val id: Int, val name: String?, val url: String?, val lectionary: String?, val shifts: List<Shift>)
