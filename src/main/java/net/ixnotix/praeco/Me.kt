/*
 * Plain record of the signed-in account's id, name and username.
 */
package net.ixnotix.praeco

data class Me(val id: Int, val name: String, val username: String)
