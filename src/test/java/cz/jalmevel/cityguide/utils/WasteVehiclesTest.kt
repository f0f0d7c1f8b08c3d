/*
 * Checks the vehicle list of the wizard: plates are upper-cased, with spaces trimmed and
 * collapsed, and kept once each, and a selection is either a known plate or NO_PLATE. add reports
 * why it refused, and canEdit = false turns every change into a no-op.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.utils.WasteVehicles.AddResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WasteVehiclesTest {
    @Test
    fun platesAreNormalisedAndDeduplicated() {
        // Tabs and runs of spaces collapse to one space and the ends are trimmed.
        assertEquals("1AB 2345", WasteVehicles.normalize("  1ab \t 2345 "))
        // Both spellings are one plate and the blank one is dropped.
        assertEquals(listOf("1AB 2345"), WasteVehicles(listOf("1ab 2345", "1AB  2345", " ")).plates)
        assertNull(WasteVehicles.plateOrNull("   "))
    }

    @Test
    fun addRefusesEmptyAndDuplicateAndSelectsTheNewPlate() {
        val vehicles = WasteVehicles(listOf("1AB 2345"))
        assertEquals(AddResult.EMPTY, vehicles.add("  "))
        // The duplicate check compares normalised plates.
        assertEquals(AddResult.DUPLICATE, vehicles.add("1ab   2345"))
        // Refused adds leave the selection untouched.
        assertNull(vehicles.selected)
        assertEquals(AddResult.ADDED, vehicles.add("2cd 6789"))
        // A successful add selects the new plate in its normalised form.
        assertEquals("2CD 6789", vehicles.selected)
        assertEquals(listOf("1AB 2345", "2CD 6789"), vehicles.plates)
    }

    @Test
    fun selectionIsAKnownPlateOrNoPlate() {
        // An unknown plate is not kept as the selection, while a known one given in lower case is
        // normalised.
        assertNull(WasteVehicles(listOf("1AB 2345"), selected = "9ZZ 9999").selected)
        assertEquals("1AB 2345", WasteVehicles(listOf("1AB 2345"), selected = "1ab 2345").selected)
        val vehicles = WasteVehicles(listOf("1AB 2345"), selected = "1AB 2345")
        vehicles.selectNoPlate()
        assertEquals(WasteVehicles.NO_PLATE, vehicles.selected)
        vehicles.select("1AB 2345")
        // Removing the selected plate clears the selection.
        vehicles.remove("1AB 2345")
        assertNull(vehicles.selected)
    }

    @Test
    fun readOnlyVehiclesChangeNothing() {
        val vehicles = WasteVehicles(listOf("1AB 2345"), selected = "1AB 2345", canEdit = false)
        // Read-only lists return READ_ONLY instead of adding, and the calls below leave plates and
        // selection as they were.
        assertEquals(AddResult.READ_ONLY, vehicles.add("2CD 6789"))
        vehicles.selectNoPlate()
        vehicles.remove("1AB 2345")
        assertEquals("1AB 2345", vehicles.selected)
        assertEquals(listOf("1AB 2345"), vehicles.plates)
    }
}
