/*
 * Works out which reminders to set for upcoming shifts and when, without touching Android alarms.
 * Each shift yields up to two reminders: one at 18:00 on the day before and one a set number of
 * hours before its parsed start time.
 */
package net.ixnotix.praeco

import java.time.LocalTime
import java.time.ZoneId

/**
 * Pure scheduling logic — which alarms should exist, and when. [Reminders] turns the result into
 * real alarms.
 */
object ReminderPlan {

    val EVENING: LocalTime = LocalTime.of(18, 0)
    private const val MAX_REMINDERS = 60

    fun plan(
        shifts: List<UpcomingShift>,
        eveningBefore: Boolean,
        hoursBefore: Int,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Reminder> {
        val out = mutableListOf<Reminder>()
        for (u in shifts) {
            val sub = listOfNotNull(u.headline().takeIf { it.isNotEmpty() }, u.massName)
                .joinToString(" · ")
            if (eveningBefore) {
                val at = u.date.minusDays(1).atTime(EVENING).atZone(zone).toInstant().toEpochMilli()
                // With shift id 7, this gives id 71 and the hours-before reminder gives 72, so the
                // two never collide.
                out += Reminder(u.shift.id * 10 + 1, at, "Lector shift tomorrow", sub)
            }
            val start = parseShiftTime(u.shift.time)
            // Skipped when hoursBefore is 0 or the shift time cannot be parsed.
            if (hoursBefore > 0 && start != null) {
                val at = u.date.atTime(start).minusHours(hoursBefore.toLong())
                    .atZone(zone).toInstant().toEpochMilli()
                val unit = if (hoursBefore == 1) "hour" else "hours"
                out += Reminder(u.shift.id * 10 + 2, at, "Lector shift in $hoursBefore $unit", sub)
            }
        }
        // Past times are dropped before the cap, so they never use up any of the 60 slots.
        return out.filter { it.at > nowMillis }.sortedBy { it.at }.take(MAX_REMINDERS)
    }
}
