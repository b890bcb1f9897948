/*
 * An IOException carrying a readable message, thrown by Api on failed requests.
 */
package net.ixnotix.praeco

import java.io.IOException

class ApiException(message: String) : IOException(message)
