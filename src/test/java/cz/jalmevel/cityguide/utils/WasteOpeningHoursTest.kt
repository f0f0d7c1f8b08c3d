/*
 * Turns opening-hour intervals into titled weeks of day rows. Null and blank titles share the
 * default title, whose section comes first; the intervals of one day are joined in time order, and
 * days with no usable interval get the closed text.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteOpeningHour
import cz.jalmevel.cityguide.utils.WasteOpeningHours.Row
import org.junit.Assert.assertEquals
import org.junit.Test

class WasteOpeningHoursTest {
    @Test
    fun intervalsMakeAWeekPerTitleWithClosedDays() {
        val sections = WasteOpeningHours.sections(
            listOf(
                WasteOpeningHour(null, 1, "13:00", "18:00"),
                WasteOpeningHour("Zima", 6, "09:00", "11:00"),
                WasteOpeningHour(" ", 1, "08:00", "11:00"),
                WasteOpeningHour(null, 8, "08:00", "11:00"),
                WasteOpeningHour(null, 2, null, "11:00")
            ),
            "Zavřeno",
            "Otevírací doba"
        )
        assertEquals(listOf("Otevírací doba", "Zima"), sections.map { it.title })
        // The 08:00 interval from the blank-titled entry sorts before the 13:00 one; intervals are
        // joined by a comma and the times by an en dash.
        assertEquals(Row("Pondělí", "08:00–11:00, 13:00–18:00"), sections[0].rows[0])
        // The Tuesday entry has no start, so it is dropped and the day shows as closed.
        assertEquals(Row("Úterý", "Zavřeno"), sections[0].rows[1])
        // Every section has seven rows even if only one day is open; Saturday is index 5 because
        // Monday is day 1.
        assertEquals(7, sections[1].rows.size)
        assertEquals(Row("Sobota", "09:00–11:00"), sections[1].rows[5])
    }
}
