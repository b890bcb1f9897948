package net.ixnotix.praeco

import android.graphics.Color
import java.io.IOException
import org.json.JSONObject

/** The server's table of liturgical colour classes: a strong accent and a pale tint for each. */
object LiturgicalColors {

    private const val KEY = "colors"
    private const val NEUTRAL_ACCENT = 0xFF9E9589.toInt()
    private const val NEUTRAL_TINT = 0xFFF4F1EC.toInt()

    @Volatile private var table: Map<String, Pair<Int, Int>>? = null

    /** Fetches the table once, keeping it for offline use; without server or saved copy the colours stay neutral. */
    fun load() {
        if (table != null) return
        val text = try {
            Api.get("/endpoints/ui/colors/index.php").also { DiskCache.write(KEY, it) }
        } catch (e: IOException) {
            if (e is SessionExpiredException) throw e
            DiskCache.read(KEY)?.text ?: return
        }
        val colors = JSONObject(text).optJSONObject("colors") ?: return
        table = colors.keys().asSequence().associateWith { name ->
            val c = colors.getJSONObject(name)
            Color.parseColor(c.getString("accent")) to Color.parseColor(c.getString("tint"))
        }
    }

    fun accent(colorClass: String?): Int = table?.get(colorClass)?.first ?: NEUTRAL_ACCENT

    fun tint(colorClass: String?): Int = table?.get(colorClass)?.second ?: NEUTRAL_TINT
}
