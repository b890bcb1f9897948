package net.ixnotix.praeco

import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap

/**
 * The server's data for the screens, kept in memory and on disk. force = false may answer from
 * memory; a network failure falls back to the copy on disk, with its savedAt.
 */
object Repository {

    private val memory = ConcurrentHashMap<String, Any>()

    fun month(month: YearMonth, force: Boolean): Loaded<MonthData> =
        load("month-$month", force, "/endpoints/ui/schedule/month.php?year=${month.year}&month=${month.monthValue}", Parse::month)

    /** The signed-in user's shifts from today through the month three months ahead, published to [UpcomingStore]. */
    fun myUpcomingShifts(force: Boolean): Loaded<List<UpcomingShift>> {
        val today = LocalDate.now()
        val months = try {
            (0L..3L).map { month(YearMonth.from(today).plusMonths(it), force) }
        } catch (e: IOException) {
            if (e is ApiException || e is SessionExpiredException) throw e
            return UpcomingStore.loadSaved() ?: throw e
        }
        if (months.any { it.savedAt != null }) UpcomingStore.loadSaved()?.let { return it }
        val me = Session.userId
        val shifts = months.flatMap { it.value.days }
            .filter { it.inMonth && !it.date.isBefore(today) }
            .sortedBy { it.date }
            .flatMap { day ->
                day.masses.flatMap { mass ->
                    mass.shifts.filter { it.lectorId == me }
                        .map { UpcomingShift(day.date, day.feast, day.colorClass, mass.name, mass.lectionary, it) }
                }
            }
        val savedAt = months.mapNotNull { it.savedAt }.minOrNull()
        if (savedAt == null) UpcomingStore.publish(shifts)
        return Loaded(shifts, savedAt)
    }

    fun readings(date: LocalDate): Loaded<DayReadings> =
        load("readings-$date", false, "/endpoints/ui/readings/index.php?date=$date", Parse::readings)

    /** Fetches and keeps the readings of the dates not kept yet. */
    fun prefetchReadings(dates: List<LocalDate>) {
        dates.filter { !memory.containsKey("readings-$it") && DiskCache.read("readings-$it") == null }
            .forEach { readings(it) }
    }

    fun roster(force: Boolean): Loaded<List<RosterEntry>> =
        load("roster", force, "/endpoints/ui/roster/index.php", Parse::roster)

    fun loadCurrentUser(): Me = Parse.currentUser(Api.get("/endpoints/ui/user/config.php?op=read"))

    /** Forgets everything kept, in memory and on disk. */
    fun clear() {
        memory.clear()
        DiskCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> load(key: String, force: Boolean, path: String, parse: (String) -> T): Loaded<T> {
        if (!force) (memory[key] as T?)?.let { return Loaded(it) }
        val text = try {
            Api.get(path)
        } catch (e: IOException) {
            if (e is ApiException || e is SessionExpiredException) throw e
            val saved = DiskCache.read(key) ?: throw e
            return Loaded(parse(saved.text), saved.savedAt)
        }
        val value = parse(text)
        DiskCache.write(key, text)
        memory[key] = value
        return Loaded(value)
    }
}
