/*
 * Builds weekly opening-hour tables, one for each title, from flat interval records. It first
 * filters out invalid intervals, then groups the rest by title, then fills seven fixed day rows
 * for each group.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteOpeningHour

/** Turns opening intervals into week tables, one for each section title. */
object WasteOpeningHours {
    data class Row(val day: String, val time: String)

    data class Section(val title: String, val rows: List<Row>)

    /**
     * Index i holds day number i + 1, so day 1 is Monday and day 7 is Sunday.
     */
    private val DAYS = listOf("Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota", "Neděle")

    /**
     * Sections keep the order of their first interval; an untitled interval goes to [defaultTitle].
     * Each section lists Monday to Sunday, several intervals of a day joined by ", ", a day without
     * any as [closedText]. Intervals without a valid day or times are skipped.
     */
    fun sections(hours: List<WasteOpeningHour>, closedText: String, defaultTitle: String): List<Section> =
        hours.filter { it.day in 1..7 && !it.openFrom.isNullOrBlank() && !it.openTo.isNullOrBlank() }
            .groupBy { it.title?.takeIf(String::isNotBlank) ?: defaultTitle }
            .map { (title, entries) ->
                Section(title, DAYS.mapIndexed { index, day ->
                    val time = entries.filter { it.day == index + 1 }
                        .sortedBy { it.openFrom }
                        .joinToString(", ") { "${it.openFrom}–${it.openTo}" }
                    // Start times are compared as text. For example, Monday intervals 13:00–17:00
                    // and 08:00–12:00 give the row "08:00–12:00, 13:00–17:00", and a day with no
                    // intervals gives closedText.
                    Row(day, time.ifEmpty { closedText })
                })
            }
}
