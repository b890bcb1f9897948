/*
 * Fills a home-screen widget with RemoteViews. Both onUpdate and updateAll call build, which reads
 * Session login state and UpcomingStore.current() and attaches a tap intent that opens
 * MainActivity. Build has three outcomes: logged out, no shifts, or next shift plus an optional
 * following one. Each outcome sets all four text rows, and line hides any row left without text.
 */
package net.ixnotix.praeco

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/**
 * Home-screen widget: the signed-in user's next shift and the one after it,
 * from the cached upcoming shifts. Tap to open the app.
 */
class NextShiftWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) manager.updateAppWidget(id, build(context))
    }

    companion object {
        /** Pushes the current shift into every installed widget. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Lists the placed instances of this provider. With none placed the loop does nothing.
            val ids = manager.getAppWidgetIds(ComponentName(context, NextShiftWidget::class.java))
            for (id in ids) manager.updateAppWidget(id, build(context))
        }

        private fun build(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_next_shift)

            // Tap anywhere opens the app.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The intent is attached to the widget root, so a tap anywhere opens the app. With
            // request code 0 and the same intent, every build reuses one PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes it.
            views.setOnClickPendingIntent(R.id.widget_root, open)

            // Logged out, only the login prompt shows and the other three rows are hidden.
            if (!Session.isLoggedIn) {
                line(views, R.id.widget_when, context.getString(R.string.widget_log_in))
                line(views, R.id.widget_what, null)
                line(views, R.id.widget_where, null)
                line(views, R.id.widget_then, null)
                return views
            }
            val upcoming = UpcomingStore.current()
            val next = upcoming.firstOrNull()
            if (next == null) {
                line(views, R.id.widget_when, context.getString(R.string.widget_none))
                line(views, R.id.widget_what, null)
                line(views, R.id.widget_where, null)
                line(views, R.id.widget_then, null)
                return views
            }

            // Empty parts are dropped before joining, so a day with an empty time label shows the
            // day alone, without a dangling " · ".
            val whenText = listOf(
                friendlyDay(next.date),
                next.shift.timeLabel
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            line(views, R.id.widget_when, whenText)
            line(views, R.id.widget_what, next.shift.positionName)
            line(views, R.id.widget_where, next.massName)

            // getOrNull gives null when only one shift is cached, which hides the "then" row.
            val following = upcoming.getOrNull(1)
            line(views, R.id.widget_then, following?.let {
                context.getString(
                    R.string.widget_then,
                    friendlyDay(it.date) + it.shift.timeLabel.takeIf { t -> t.isNotEmpty() }
                        ?.let { t -> " · $t" }.orEmpty()
                )
            })
            return views
        }

        private fun line(views: RemoteViews, id: Int, text: String?) {
            views.setTextViewText(id, text)
            // Both null and "" hide the view.
            views.setViewVisibility(id, if (text.isNullOrEmpty()) View.GONE else View.VISIBLE)
        }
    }
}
