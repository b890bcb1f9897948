package net.ixnotix.praeco

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/** Loads photos into image views off the main thread. */
object Images {

    private val cache = LruCache<String, Bitmap>(64)

    /** Shows the placeholder, then the photo at [url] once fetched; a view since rebound to another URL keeps its own. */
    fun load(view: ImageView, url: String?) {
        view.tag = url
        view.setImageResource(R.drawable.ic_person_placeholder)
        if (url == null) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        Background.run({ fetch(url) }) { result ->
            val bitmap = result.getOrNull() ?: return@run
            cache.put(url, bitmap)
            if (view.tag == url) view.setImageBitmap(bitmap)
        }
    }

    private fun fetch(url: String): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }
}
