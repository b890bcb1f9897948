package net.ixnotix.praeco

/**
 * The signed-in user's profile. [fields] holds the values keyed by [FIELDS].
 */
data class Profile(
    val fields: Map<String, String>,
    val timeslots: List<Timeslot>,
    val selected: Set<Int>,
    val emails: List<ProfileEmail>,
    val canBcc: Boolean,
    val availability: Int?,
    val availabilityOptions: List<AvailabilityOption>
) {
    companion object {
        /** Keys of the profile fields held in [fields]. */
        val FIELDS = listOf(
            "salutation", "firstName", "lastName", "phone1", "phone2",
            "address1", "address2", "city", "state", "zip", "username"
        )
    }
}
