/*
 * Shows the readings for one date as a list of rows, and lets the user step back or forward a day
 * or tap the label to jump to today. The date comes from saved state, then from the "date"
 * argument, and otherwise is today; it is written back on save so a recreated fragment keeps the
 * same day. Changing the date updates the label, empties the adapter and calls reload(false), and
 * loadRows then builds the rows from Repository.readings.
 */
package net.ixnotix.praeco

import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Daily Mass readings for all masses on one date, with a plain day header. */
class ReadingsFragment : RowListFragment(R.layout.fragment_readings) {

    /**
     * Parsed with LocalDate.parse, so saved and argument values must be in the ISO form that
     * LocalDate.toString writes.
     */
    private var date: LocalDate = LocalDate.now()
    private lateinit var label: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (savedInstanceState?.getString(STATE_DATE) ?: arguments?.getString("date"))
            ?.let { date = LocalDate.parse(it) }
        label = view.findViewById(R.id.month_label)
        view.findViewById<View>(R.id.prev_month).setOnClickListener { changeDay(-1) }
        view.findViewById<View>(R.id.next_month).setOnClickListener { changeDay(+1) }
        label.setOnClickListener { goTo(LocalDate.now()) }
        updateLabel()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DATE, date.toString())
    }

    private fun changeDay(delta: Long) = goTo(date.plusDays(delta))

    private fun goTo(target: LocalDate) {
        // Returning early skips a pointless clear and reload, for example when the label is tapped
        // while today is already shown.
        if (target == date) return
        date = target
        updateLabel()
        // Emptying the list first keeps the previous day's rows from showing under the new label
        // while loading runs.
        adapter.submit(emptyList())
        reload(false)
    }

    private fun updateLabel() {
        label.text = date.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy"))
    }

    override fun loadRows(force: Boolean): List<Row> {
        // The date is captured before the load so a change made during it can be detected; the
        // current rows are then returned and the stale result is dropped.
        val d = date
        val loaded = Repository.readings(d)
        if (d != date) return adapter.rows   // date changed while loading
        val readings = loaded.value
        val rows = mutableListOf<Row>()
        offlineNotice(loaded.savedAt)?.let { rows += it }
        rows += Row.DayHeader(d, readings.feast, null, false)
        if (readings.masses.isEmpty()) {
            rows += Row.Message(getString(R.string.no_masses, d.toString()))
            return rows
        }
        for (mass in readings.masses) {
            // A name "Vigil" with lectionary 12 gives "Vigil (lec: 12)", and a missing part leaves
            // no stray space.
            val head = listOfNotNull(mass.name, mass.lectionary?.let { "(lec: $it)" }).joinToString(" ")
            rows += Row.MassHead(head)
            mass.url?.let { rows += Row.LinkItem(getString(R.string.open_usccb), it) }
            // A mass with no readings still gets its heading and link, followed by a message.
            if (mass.readings.isEmpty()) rows += Row.Message(getString(R.string.no_readings))
            for (reading in mass.readings) {
                rows += Row.ReadingItem(reading.type, reading.reference, reading.text)
            }
        }
        return rows
    }

    companion object {
        private const val STATE_DATE = "date"

        fun newInstance(date: LocalDate) = ReadingsFragment().apply {
            arguments = Bundle().apply { putString("date", date.toString()) }
        }
    }
}
