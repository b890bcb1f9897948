package net.ixnotix.praeco

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Lays the window out behind the system bars. The first of [bars] (the toolbar) is padded below
 * the status bar, a second (the bottom navigation) above the navigation bar; the content is padded
 * on every other side, so that nothing sits under a system bar.
 */
fun applyEdgeToEdge(activity: Activity, vararg bars: View) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    val top = bars.getOrNull(0)
    val bottom = bars.getOrNull(1)
    val topPadding = top?.paddingTop ?: 0
    val bottomPadding = bottom?.paddingBottom ?: 0
    val content = activity.findViewById<View>(android.R.id.content)
    ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
        val i = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        top?.setPadding(top.paddingLeft, topPadding + i.top, top.paddingRight, top.paddingBottom)
        bottom?.setPadding(bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight, bottomPadding + i.bottom)
        content.setPadding(i.left, if (top == null) i.top else 0, i.right, if (bottom == null) i.bottom else 0)
        insets
    }
}

/** Opens the server's privacy policy in the browser. */
fun openPrivacyPolicy(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.base + "/privacy")))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.no_browser, Toast.LENGTH_LONG).show()
    }
}
