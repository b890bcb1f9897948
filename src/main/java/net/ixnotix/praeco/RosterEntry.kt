package net.ixnotix.praeco

/** One person on the roster. */
data class RosterEntry(
    val id: Int,
    val name: String,
    val availability: String,
    val section: String,
    val note: String,
    val phones: List<String>,
    val emails: List<String>,
    val address: List<String>,
    val imageUrl: String?,
)
