/*
 * Builds the roster screen's rows from the roster that Repository returns, and keeps the last
 * result in memory so that typing in the search box can filter it again without a new request. The
 * base class calls loadRows and shows its rows, then calls onRowsShown, which filters once more
 * with the box's current text. Rows start with an offline notice when the data came from disk,
 * then list each person under a head for their section, or show a single no-matches message.
 */
package net.ixnotix.praeco

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/** The parish's lectors by section, filtered by the search box. */
class RosterFragment : RowListFragment(R.layout.fragment_roster) {

    /**
     * Set by loadRows and read by the text watcher and onRowsShown; it stays null until the first
     * load returns.
     */
    @Volatile private var loaded: Loaded<List<RosterEntry>>? = null
    @Volatile private var query = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val search = view.findViewById<EditText>(R.id.search)
        // Read before the watcher is added, so text restored into the box is used for the first
        // filter.
        query = search.text.toString()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s.toString()
                // Filters what was loaded, without a new request.
                loaded?.let { show(rowsFor(it)) }
            }
        })
        super.onViewCreated(view, savedInstanceState)
    }

    override fun loadRows(force: Boolean): List<Row> = rowsFor(Repository.roster(force).also { loaded = it })

    // The box's text may have changed (or been restored) while the load ran; filter again with it.
    override fun onRowsShown(rows: List<Row>) {
        loaded?.let { show(rowsFor(it)) }
    }

    private fun rowsFor(roster: Loaded<List<RosterEntry>>): List<Row> {
        // Blank or whitespace-only text leaves q empty, which keeps every entry.
        val q = query.trim()
        val matches = roster.value.filter { e ->
            q.isEmpty() || (listOf(e.name, e.availability, e.note) + e.phones + e.emails + e.address)
                .any { it.contains(q, ignoreCase = true) }
        }
        val rows = mutableListOf<Row>()
        // Added before the matches check, so a search that finds nothing still shows that the data
        // is a saved copy.
        offlineNotice(roster.savedAt)?.let { rows += it }
        if (matches.isEmpty()) {
            rows += Row.Message(getString(R.string.no_matches))
            return rows
        }
        var section: String? = null
        for (entry in matches) {
            // A head is added only where the section differs from the entry before, so people of
            // one section share a head only if they are adjacent; entries with an empty section
            // get no head, but still reset the tracked section.
            if (entry.section != section && entry.section.isNotEmpty()) rows += Row.SectionHead(entry.section)
            section = entry.section
            rows += Row.Person(entry)
        }
        return rows
    }
}
