/*
 * Base fragment for screens that show Rows in a swipe-to-refresh list. onViewCreated wires the
 * views and starts an unforced load, and a pull to refresh forces a new one. Results from
 * Background.run go to show and then onRowsShown, or errors go to MainActivity when the session
 * has expired and to showError otherwise. Subclasses supply loadRows and may override onRowsShown.
 * The adapter's actions open readings through MainActivity, the calendar through an intent, or a
 * browser.
 */
package net.ixnotix.praeco

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.LocalDate

abstract class RowListFragment(layout: Int = R.layout.part_list) : Fragment(layout) {

    /** Fetches the rows to show. */
    protected abstract fun loadRows(force: Boolean): List<Row>

    /** Puts the rows into the adapter and hides the empty view. */
    protected fun show(rows: List<Row>) {
        adapter.submit(rows)
        empty.visibility = View.GONE
    }

    protected lateinit var list: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var empty: TextView
    /**
     * The adapter belongs to the fragment rather than the view, so its actions look up activity
     * and context only when tapped.
     */
    protected val adapter: RowAdapter = RowAdapter(object : RowActions {
        // Does nothing when the host is not MainActivity.
        override fun openReadings(date: LocalDate) {
            (activity as? MainActivity)?.showReadings(date)
        }

        override fun addToCalendar(info: CalendarInfo) {
            try {
                // When no app can handle the intent, a toast is shown instead of a crash.
                startActivity(CalendarLinks.addShiftIntent(info))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), R.string.no_calendar_app, Toast.LENGTH_LONG).show()
            }
        }

        override fun openUrl(url: String) {
            // Only http and https links are opened; any other scheme is silently ignored.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), R.string.no_browser, Toast.LENGTH_LONG).show()
            }
        }
    })

    /** Called after the rows of a successful load are shown. */
    protected open fun onRowsShown(rows: List<Row>) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.list)
        swipe = view.findViewById(R.id.swipe)
        empty = view.findViewById(R.id.empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        swipe.setColorSchemeResources(R.color.praeco_brown)
        swipe.setOnRefreshListener { reload(force = true) }
        // The first load is unforced, while a swipe passes force = true.
        reload(force = false)
    }

    protected fun reload(force: Boolean) {
        swipe.isRefreshing = true
        // The callback ignores results that arrive after the view is gone, so nothing is written
        // into a destroyed layout.
        Background.run({ loadRows(force) }) { result ->
            if (view == null) return@run
            swipe.isRefreshing = false
            // A Result holds either rows or an error, so on success the error lookup below returns
            // early.
            result.getOrNull()?.let { rows ->
                show(rows)
                onRowsShown(rows)
            }
            val error = result.exceptionOrNull() ?: return@run
            // An expired session is handed to the activity rather than shown as a message.
            if (error is SessionExpiredException) {
                (activity as? MainActivity)?.onSessionExpired()
            } else {
                showError(error)
            }
        }
    }

    private fun showError(error: Throwable) {
        // Only ApiException messages are shown as they are; any other failure gets the generic
        // no-connection text.
        val msg = if (error is ApiException) error.message else getString(R.string.no_connection)
        // With no rows the message fills the empty view. Otherwise a toast is used, so the rows
        // already shown stay visible.
        if (adapter.itemCount == 0) {
            empty.text = msg
            empty.visibility = View.VISIBLE
        } else {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
        }
    }
}
