package net.ixnotix.praeco

/**
 * One e-mail entry of a [Profile].
 */
data class ProfileEmail(
    val id: Int?,
    val email: String,
    val type: Int,
    val note: String,
    val locked: Boolean
)
