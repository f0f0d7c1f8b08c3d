/*
 * Checks how summary rows are built from quantities and types. Rows follow the order of the types,
 * not of the map; each shows the amount with the unit symbol, the unit name when the symbol is
 * blank, or the bare number, and a dangerous type is flagged. A quantity whose type is missing or
 * has a blank name makes the whole result null.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.model.WasteTypeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WasteSummaryTest {
    /**
     * The repeated paper id is ignored, so the first entry's name Papír is used.
     */
    private val types = listOf(
        WasteType(id = "paper", name = "Papír", unit = WasteTypeUnit(name = "kilogram", unit = "kg")),
        WasteType(id = "oil", name = "Olej", unit = WasteTypeUnit(name = "litr", unit = " "), dangerous = true),
        WasteType(id = "paper", name = "Papír znovu"),
        WasteType(id = "bulky", name = "Objemný odpad")
    )

    @Test
    fun itemsFollowTheTypesWithUnitsAndDanger() {
        assertEquals(
            listOf(
                WasteSummary.Item("Papír", "2 kg"),
                WasteSummary.Item("Olej", "5 litr", dangerous = true),
                WasteSummary.Item("Objemný odpad", "1")
            ),
            WasteSummary.items(mapOf("bulky" to 1, "oil" to 5, "paper" to 2), types)
        )
    }

    @Test
    fun aQuantityWithoutANamedTypeMakesTheSummaryInvalid() {
        // glass has no type, so even the valid paper row is discarded.
        assertNull(WasteSummary.items(mapOf("paper" to 2, "glass" to 1), types))
        // A type with a blank name cannot name a row either.
        assertNull(WasteSummary.items(mapOf("x" to 1), listOf(WasteType(id = "x", name = " "))))
    }
}
