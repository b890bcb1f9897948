package net.ixnotix.praeco

import java.io.IOException

/** Token no longer valid. */
class SessionExpiredException : IOException("Session expired")
