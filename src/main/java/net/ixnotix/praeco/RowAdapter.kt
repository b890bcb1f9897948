/*
 * Renders a list of Row variants in a RecyclerView, with one layout per variant. The layout
 * resource id is also the view type, so onCreateViewHolder inflates the layout that
 * getItemViewType picked. onBindViewHolder then fills that layout by matching the same Row
 * variant. Taps on days, shift cards, calendar buttons and links go to the RowActions given to the
 * constructor. The whole list is replaced through submit.
 */
package net.ixnotix.praeco

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

class RowAdapter(private val actions: RowActions) :
    RecyclerView.Adapter<RowAdapter.Holder>() {

    /**
     * Only submit can replace the list, so every change to it is followed by a redraw.
     */
    var rows: List<Row> = emptyList()
        private set

    fun submit(newRows: List<Row>) {
        rows = newRows
        // There is no diffing, so every row is rebound, even when the new list matches the old
        // one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The view type is the layout id, so a new Row type needs a layout here and a binding branch
     * in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Title -> R.layout.row_title
        is Row.Notice -> R.layout.row_notice
        is Row.DayHeader -> R.layout.row_day
        is Row.MassHead -> R.layout.row_mass
        is Row.ShiftItem -> R.layout.row_shift
        is Row.EventItem -> R.layout.row_event
        is Row.ReadingItem -> R.layout.row_reading
        is Row.LinkItem -> R.layout.row_link
        is Row.SectionHead -> R.layout.row_section
        is Row.Person -> R.layout.row_person
        is Row.Message -> R.layout.row_message
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)
    /**
     * GONE takes the view out of the layout, so a Title with a null subtitle shows only its title
     * line.
     */
    private fun setOrHide(view: TextView, value: String?) {
        view.text = value
        view.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (val row = rows[position]) {
            is Row.Title -> {
                text(view, R.id.title).text = row.title
                setOrHide(text(view, R.id.subtitle), row.subtitle)
            }
            is Row.Notice -> text(view, R.id.notice).text = row.text
            is Row.DayHeader -> {
                // The row is compared with the device date at bind time. For today it shows the
                // today string, " · ", then the date in dayFormat, such as "Monday, Mar 3".
                val today = row.date == LocalDate.now()
                val date = row.date.format(dayFormat)
                text(view, R.id.day_date).text =
                    if (today) view.context.getString(R.string.today) + " · " + date else date
                setOrHide(text(view, R.id.day_feast), row.feast)
                text(view, R.id.day_hint).visibility =
                    if (row.readingsLink) View.VISIBLE else View.GONE
                view.findViewById<View>(R.id.day_bar)
                    .setBackgroundColor(LiturgicalColors.accent(row.colorClass))
                view.findViewById<View>(R.id.day_root)
                    .setBackgroundColor(LiturgicalColors.tint(row.colorClass))
                // Recycled holders keep the previous row's listener, so it is cleared for days
                // without readings.
                if (row.readingsLink) {
                    view.setOnClickListener { actions.openReadings(row.date) }
                } else {
                    view.setOnClickListener(null)
                }
                // Setting a listener makes a view clickable, so this resets clickability for rows
                // without readings.
                view.isClickable = row.readingsLink
            }
            is Row.MassHead -> text(view, R.id.mass).text = row.text
            is Row.ShiftItem -> {
                // Headline, detail and note each collapse when empty. The card background is
                // mutated before it is recoloured, so tinting one card does not change other views
                // that share the drawable's state. Rows marked mine get praeco_mine and the others
                // get praeco_card.
                setOrHide(text(view, R.id.shift_headline), row.headline)
                setOrHide(text(view, R.id.shift_detail), row.detail)
                setOrHide(text(view, R.id.shift_note), row.note)
                (view.findViewById<View>(R.id.shift_card).background.mutate() as GradientDrawable).setColor(
                    view.context.getColor(
                        if (row.mine) R.color.praeco_mine else R.color.praeco_card
                    )
                )
                // The card opens the readings for the shift's date whether or not the shift is
                // mine.
                view.findViewById<View>(R.id.shift_card).setOnClickListener {
                    actions.openReadings(row.date)
                }
                val action = text(view, R.id.shift_action)
                // The button shows only when calendar info exists, and the listener does nothing
                // if calendar is null.
                action.visibility = if (row.calendar != null) View.VISIBLE else View.GONE
                action.setOnClickListener { row.calendar?.let(actions::addToCalendar) }
            }
            is Row.EventItem -> text(view, R.id.event).text = row.text
            is Row.ReadingItem -> {
                // Empty parts are dropped before joining. "First Reading" and "Is 7:14" give
                // "First Reading: Is 7:14", a reference alone gives just "Is 7:14", and two empty
                // parts give an empty heading.
                text(view, R.id.reading_heading).text =
                    listOf(row.type, row.reference).filter { it.isNotEmpty() }.joinToString(": ")
                setOrHide(text(view, R.id.reading_text), row.text)
            }
            is Row.LinkItem -> {
                text(view, R.id.link).text = row.text
                // Only the text view is clickable here, not the whole row.
                text(view, R.id.link).setOnClickListener { actions.openUrl(row.url) }
            }
            is Row.SectionHead -> text(view, R.id.section).text = row.text
            is Row.Message -> text(view, R.id.message).text = row.text
            is Row.Person -> {
                val entry = row.entry
                text(view, R.id.person_name).text = entry.name
                val photo = view.findViewById<ImageView>(R.id.person_photo)
                Images.load(photo, entry.imageUrl)
                setOrHide(
                    text(view, R.id.person_avail),
                    entry.availability.takeIf { it.isNotEmpty() }?.let { "Available: $it" }
                )
                // Only the note is checked for emptiness. Phones, emails and address lines are
                // spread in as they are, one per line. With no details the joined string is empty
                // and the view is hidden.
                val details = listOfNotNull(
                    entry.note.takeIf { it.isNotEmpty() },
                    *entry.phones.toTypedArray(),
                    *entry.emails.toTypedArray(),
                    *entry.address.toTypedArray(),
                )
                setOrHide(text(view, R.id.person_details), details.joinToString("\n"))
            }
        }
    }

    /**
     * Holds no view references, so each bind looks its views up by id.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
