/*
 * Checks the editable waste selection: which types are offered, the starting quantities, and how
 * the text typed for the type under edit becomes a quantity. The raw input and the parsed
 * quantities are kept apart and tied by the editing id, and canEdit = false freezes all of it.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WasteSelectionTest {
    /**
     * Covers each filter: a disabled type, a blank id, a repeated id, and a null enabled flag,
     * which still counts as enabled.
     */
    private val types = listOf(
        WasteType(id = "paper", name = "Papír"),
        WasteType(id = "glass", name = "Sklo", enabled = false),
        WasteType(id = " ", name = "Bez id"),
        WasteType(id = "paper", name = "Druhý papír"),
        WasteType(id = "bio", name = "Bio", enabled = null)
    )

    @Test
    fun availableTypesDropDisabledBlankAndRepeatedIds() {
        // Of the two paper entries the first is kept, so list order decides repeats.
        assertEquals(listOf("Papír", "Bio"), WasteSelection.availableTypes(types).map { it.name })
    }

    @Test
    fun initialQuantitiesKeepOnlyPositiveAmountsOfAvailableTypes() {
        // Zero, a disabled type and an unknown id are dropped, leaving paper at 3.
        val selection = WasteSelection(types, mapOf("paper" to 3, "bio" to 0, "glass" to 2, "x" to 1))
        assertEquals(mapOf("paper" to 3), selection.quantities)
        assertTrue(selection.canConfirm())
        // A negative amount is dropped too, so there is nothing to confirm.
        assertFalse(WasteSelection(types, mapOf("bio" to -1)).canConfirm())
    }

    @Test
    fun onlyPositiveAsciiDigitsSetTheQuantityWhileTheRawTextStays() {
        val selection = WasteSelection(types)
        selection.edit("bio")
        // Leading zeros are accepted: 012 parses to 12.
        selection.updateInput("012")
        assertEquals(12, selection.quantities["bio"])
        // Each bad text replaces a valid 7 first, so the null shows the old quantity was removed
        // and not left in place: a sign, a space, zero, a value beyond Int range, a unit and empty
        // text all clear it.
        for (text in listOf("+5", " 5", "0", "99999999999", "5kg", "")) {
            selection.updateInput("7")
            selection.updateInput(text)
            assertNull(text, selection.quantities["bio"])
            assertEquals(text, selection.input)
        }
    }

    @Test
    fun editingPrefillsAndRemovingTheEditedTypeEndsTheEditor() {
        val selection = WasteSelection(types, mapOf("paper" to 4))
        // A disabled type cannot be opened for editing.
        selection.edit("glass")
        assertNull(selection.editingId)
        selection.edit("paper")
        // Editing fills the input from the stored quantity.
        assertEquals("4", selection.input)
        selection.remove("paper")
        assertNull(selection.editingId)
        assertEquals("", selection.input)
        assertFalse(selection.canConfirm())
    }

    @Test
    fun readOnlySelectionIgnoresEdits() {
        // Read-only: each edit call below is ignored.
        val selection = WasteSelection(types, mapOf("paper" to 4), canEdit = false)
        selection.edit("bio")
        selection.updateInput("3")
        selection.remove("paper")
        assertNull(selection.editingId)
        assertEquals(mapOf("paper" to 4), selection.quantities)
    }
}
