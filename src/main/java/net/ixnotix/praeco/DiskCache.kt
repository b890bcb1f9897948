package net.ixnotix.praeco

import java.io.File

/** Server answers kept in the app's own storage, for offline use. */
object DiskCache {

    class Entry(val text: String, val savedAt: Long)

    private fun dir() = File(PraecoApp.instance.filesDir, "cache")

    private fun file(key: String) = File(dir(), key)

    @Synchronized
    fun write(key: String, text: String) {
        dir().mkdirs()
        file(key).writeText(text)
    }

    /** The kept text and when it was saved (epoch ms), or null. */
    @Synchronized
    fun read(key: String): Entry? = file(key).takeIf { it.isFile }?.let { Entry(it.readText(), it.lastModified()) }

    @Synchronized
    fun clear() {
        dir().deleteRecursively()
    }
}
