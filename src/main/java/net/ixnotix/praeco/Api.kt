/*
 * Wraps HttpURLConnection for the server's JSON endpoints, with open building each connection with
 * shared timeouts, a user agent and, when a token is given, the auth_token_app cookie. login posts
 * credentials without a token and passes the status and body to parseLogin, which returns a
 * LoginResult or throws ApiException. postJson and get send Session.token when authenticated and
 * turn 401 or 403 into SessionExpiredException, while logout swallows I/O failures. Each call
 * disconnects in finally.
 */
package net.ixnotix.praeco

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Calls to the server's JSON endpoints, authenticating with the auth_token_app cookie. */
object Api {

    private const val BASE = "https://lectors.example"
    private const val TIMEOUT_MS = 20_000

    /** The server's address: BASE, unless the praeco.server system property points elsewhere. */
    val base: String get() = System.getProperty("praeco.server") ?: BASE

    /** Logs in with username/password; returns the session token plus the user's id/name. */
    fun login(username: String, password: String): LoginResult {
        val conn = open("/endpoints/ui/auth/index.php", "POST", authToken = null)
        try {
            val body = JSONObject()
                .put("action", "login")
                .put("username", username)
                .put("password", password)
                .toString()
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // Error responses carry their body on errorStream, which may be null, so the read
            // falls back to an empty string that parseLogin treats as unparseable.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return parseLogin(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            conn.disconnect()
        }
    }

    internal fun parseLogin(code: Int, text: String): LoginResult {
        // Non-JSON text, including an empty string, yields a null json instead of throwing, so the
        // failure branch below still runs.
        val json = runCatching { JSONObject(text) }.getOrNull()
        val user = json?.optJSONObject("user")
        val token = json?.optString("token").orEmpty()
        // All four checks must hold; for example a 200 with ok true but an empty token still
        // fails.
        val ok = code in 200..299 && json?.optBoolean("ok") == true && user != null && token.isNotEmpty()
        if (!ok) {
            // The server's own error text wins; otherwise a 404 points at an outdated server.
            throw ApiException(
                json?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: if (code == 404) "The server needs to be updated for this version of the app."
                    else "Login failed. Please try again."
            )
        }
        // getInt throws JSONException when id is missing, and the name falls back to username when
        // name is absent or empty.
        return LoginResult(token, user.getInt("id"), user.optString("name").ifEmpty { user.optString("username") })
    }

    /** POSTs a JSON body and returns the response text (also for 4xx responses with JSON error bodies). */
    fun postJson(path: String, json: String): String {
        val conn = open(path, "POST", Session.token)
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
            val code = conn.responseCode
            // Auth failures are checked before reading so callers can tell an expired session
            // apart from other 4xx responses, whose bodies are returned instead.
            if (code == 401 || code == 403) throw SessionExpiredException()
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }
    }

    /** Clears the token on the server; I/O failures are ignored. */
    fun logout(token: String? = Session.token) {
        if (token == null) return
        val conn = open("/endpoints/ui/auth/index.php", "POST", token)
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write("""{"action":"logout"}""".toByteArray()) }
            // Reading responseCode makes the request go out, and its value is ignored.
            conn.responseCode
        } catch (_: IOException) {
            // best effort
        } finally {
            conn.disconnect()
        }
    }

    fun get(path: String, authenticated: Boolean = true): String {
        val conn = open(path, "GET", if (authenticated) Session.token else null)
        try {
            val code = conn.responseCode
            if (code == 401 || code == 403) throw SessionExpiredException()
            // Unlike postJson, any non-2xx status throws here, so the body is only ever read from
            // inputStream.
            if (code !in 200..299) throw ApiException("Server error ($code)")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun open(path: String, method: String, authToken: String?): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", "PraecoAndroid")
            // A null token sends no Cookie header, which is how login runs.
            if (authToken != null) setRequestProperty("Cookie", "auth_token_app=$authToken")
        }

    class LoginResult(val token: String, val userId: Int, val name: String)
}
