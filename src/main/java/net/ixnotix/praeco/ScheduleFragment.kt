/*
 * Shows one month as a fixed grid of 42 reusable day cells, with detail rows below for a single
 * selected day. The month and the selected day survive view recreation through the saved-state
 * bundle. loadRows fetches the month from Repository and stores it in the shared data and savedAt
 * fields, then returns the rows for the default selection. onRowsShown fixes that selection and
 * repaints the grid, while a tap on a cell selects its date and rebuilds the rows directly.
 * Changing month clears the data, selection and rows before reloading, so nothing from the
 * previous month stays visible.
 */
package net.ixnotix.praeco

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.jvm.Volatile

/** Month calendar (colored days, ★ for my own shifts) plus the selected day's detail rows. */
class ScheduleFragment : RowListFragment(R.layout.fragment_schedule) {

    private var month: YearMonth = YearMonth.now()
    private var selected: LocalDate? = null
    /**
     * Written by loadRows and read by renderGrid and rowsFor; null means the viewed month is not
     * loaded yet, and onRowsShown then skips. Being volatile, a write made in one thread is seen
     * by reads in another.
     */
    @Volatile private var data: MonthData? = null
    @Volatile private var savedAt: Long? = null

    private lateinit var label: TextView
    private lateinit var grid: GridLayout
    private val cells = mutableListOf<View>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        savedInstanceState?.getString(STATE_MONTH)?.let { month = YearMonth.parse(it) }
        savedInstanceState?.getString(STATE_DAY)?.let { selected = LocalDate.parse(it) }
        label = view.findViewById(R.id.month_label)
        grid = view.findViewById(R.id.calendar_grid)
        view.findViewById<View>(R.id.prev_month).setOnClickListener { changeMonth(-1) }
        view.findViewById<View>(R.id.next_month).setOnClickListener { changeMonth(1) }

        // Pre-create the fixed 6x7 grid of cells; per-day properties are bound later.
        val inflater = LayoutInflater.from(requireContext())
        // Cells are inflated once and reused for every month; renderGrid rebinds them by list
        // index, so the order of cells must match their order in the grid.
        repeat(GRID_DAYS) {
            val cell = inflater.inflate(R.layout.cell_day, grid, false)
            grid.addView(cell)
            cells += cell
        }
        updateLabel()
        renderGrid()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_MONTH, month.toString())
        selected?.let { outState.putString(STATE_DAY, it.toString()) }
    }

    private fun changeMonth(delta: Long) {
        month = month.plusMonths(delta)
        // Clearing the selection lets defaultSelection pick today or the 1st of the new month, and
        // clearing data keeps renderGrid from drawing the old month's tints and marks.
        selected = null
        data = null
        updateLabel()
        renderGrid()
        adapter.submit(emptyList()) // wait for this month's own load
        reload(false)
    }

    private fun updateLabel() {
        label.text = month.format(DateTimeFormatter.ofPattern("MMMM yyyy"))
    }

    override fun loadRows(force: Boolean): List<Row> {
        LiturgicalColors.load()
        val requested = month
        val load = Repository.month(requested, force)
        // Bail if another month was selected while this load was in the air:
        // the calendar must never jump back to a stale month.
        if (requested != month) return adapter.rows
        data = load.value
        savedAt = load.savedAt
        // defaultSelection does not store its result, so onRowsShown stores the same date
        // afterwards to keep the highlighted cell in step with these rows.
        return rowsFor(defaultSelection())
    }

    override fun onRowsShown(rows: List<Row>) {
        if (data == null) return // month not loaded
        if (selected == null) selected = defaultSelection()
        renderGrid()
    }

    /** Today inside the month being viewed, otherwise the 1st. */
    private fun defaultSelection(): LocalDate = selected ?: run {
        val today = LocalDate.now()
        if (YearMonth.from(today) == month) today else month.atDay(1)
    }

    private fun select(day: LocalDate) {
        selected = day
        renderGrid()
        show(rowsFor(day))
        list.scrollToPosition(0)
    }

    /** Sunday on or before the 1st of [month] — the top-left cell of the grid. */
    private fun gridStart(): LocalDate {
        val first = month.atDay(1)
        // dayOfWeek runs from Monday = 1 to Sunday = 7, and % 7 turns Sunday into 0. If the 1st is
        // a Wednesday (3), the grid starts three days earlier, on a Sunday. At most 6 leading days
        // plus 31 month days fills 37 cells, so 42 always covers the month.
        return first.minusDays((first.dayOfWeek.value % 7).toLong())
    }

    private fun renderGrid() {
        // If two entries share a date, associateBy keeps the last one.
        val byDate = data?.days?.associateBy { it.date } ?: emptyMap()
        val today = LocalDate.now()
        val myId = Session.userId
        val density = resources.displayMetrics.density
        val start = gridStart()
        cells.forEachIndexed { i, cell ->
            val date = start.plusDays(i.toLong())
            val day = byDate[date]
            val inMonth = YearMonth.from(date) == month
            val isToday = date == today
            val isSelected = date == selected
            // Compares each shift's lectorId with the stored user id; == true turns a missing day
            // into false.
            val isMine = day?.masses?.any { mass -> mass.shifts.any { it.lectorId == myId } } == true
            val hasShifts = day?.masses?.any { it.shifts.isNotEmpty() } == true

            val num = cell.findViewById<TextView>(R.id.cell_num)
            num.text = date.dayOfMonth.toString()
            num.setBackgroundResource(if (isToday) R.drawable.bg_today else 0)
            num.setTextColor(if (isToday) getColor(R.color.praeco_cream) else getColor(R.color.praeco_text))
            num.paint.isFakeBoldText = isToday || isMine

            val mark = cell.findViewById<TextView>(R.id.cell_mark)
            mark.text = when {
                isMine -> "\u2605"
                hasShifts -> "\u25CF"
                else -> ""
            }
            mark.setTextColor(if (isMine) 0xFFB8860B.toInt() else getColor(R.color.praeco_text_muted))

            val tint = day?.colorClass?.let { LiturgicalColors.tint(it) } ?: Color.TRANSPARENT
            cell.background = GradientDrawable().apply {
                cornerRadius = 6 * density
                setColor(tint)
                // A 2 dp border is drawn only on the selected cell; density converts dp to pixels,
                // so a density of 3 gives a 6 px stroke and a 6 × 3 = 18 px corner radius.
                setStroke(if (isSelected) (2 * density).toInt() else 0, getColor(R.color.praeco_brown))
            }
            // Days outside the month are dimmed but still selectable; selecting one keeps the
            // month unchanged, and rowsFor finds details only if data holds that date.
            cell.alpha = if (inMonth) 1f else 0.45f
            cell.setOnClickListener { select(date) }
        }
    }

    private fun getColor(id: Int): Int = requireContext().getColor(id)

    private fun rowsFor(day: LocalDate): List<Row> {
        val info = data?.days?.firstOrNull { it.date == day }
        val myId = Session.userId
        val rows = mutableListOf<Row>()
        // Any notice that offlineNotice builds from savedAt is placed above the day header.
        offlineNotice(savedAt)?.let(rows::add)
        rows += Row.DayHeader(day, info?.feast, info?.colorClass)
        // A missing day and a day with neither masses nor events both end with a single
        // nothing-scheduled message after the header.
        if (info == null || (info.masses.isEmpty() && info.events.isEmpty())) {
            rows += Row.Message(getString(R.string.nothing_scheduled))
            return rows
        }
        for (mass in info.masses) {
            // A null name falls back to "Mass"; for example, lectionary 12 gives "Mass (lec: 12)",
            // and a null lectionary gives just "Mass".
            val head = listOfNotNull(mass.name ?: "Mass", mass.lectionary?.let { "(lec: $it)" })
                .joinToString(" ")
            rows += Row.MassHead(head)
            for (shift in mass.shifts) {
                // Time and position are joined with an en dash and empty parts are dropped, so an
                // empty position leaves only the time. An empty lector name shows the unassigned
                // text, and the last argument flags the user's own shift.
                rows += Row.ShiftItem(
                    day,
                    listOf(shift.timeLabel, shift.positionName.orEmpty())
                        .filter { it.isNotEmpty() }
                        .joinToString(" \u2013 "),
                    shift.lectorName.ifEmpty { getString(R.string.unassigned) },
                    shift.note,
                    shift.lectorId == myId,
                )
            }
        }
        // An empty description becomes null, so listOfNotNull drops it and only the time label
        // remains.
        for (event in info.events) {
            rows += Row.EventItem(
                listOfNotNull(event.timeLabel, event.description.ifEmpty { null })
                    .joinToString(" \u2013 "),
            )
        }
        return rows
    }

    private companion object {
        const val GRID_DAYS = 42 // 6 weeks x 7 days
        const val STATE_MONTH = "month"
        const val STATE_DAY = "day"
    }
}
