/*
 * Checks the mapping between a submission from the server and a WasteFlowState. restore rounds
 * item values up to whole units and drops unusable items and plates; matches compares the
 * normalised plate and the quantities; selectionState decides whether an edit in progress survives
 * a freshly loaded submission.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.cityguide.model.WasteSubmissionItem
import cz.jalmevel.cityguide.model.WasteType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WasteSubmissionsTest {
    private fun item(type: String?, value: Double?) = WasteSubmissionItem(WasteType(id = type), value)

    /**
     * Each item tests one rule: fractions round up, while zero, a blank type id, infinity and a
     * null value are dropped; the blank associated plate falls back to licensePlate.
     */
    private val submission = WasteSubmission(
        id = "s1",
        items = listOf(
            item("paper", 2.6), item("bio", 0.2), item("glass", 0.0), item(" ", 3.0),
            item("metal", Double.POSITIVE_INFINITY), item("wood", null)
        ),
        associatedLicensePlate = " ",
        licensePlate = "1ab 2345"
    )

    @Test
    fun restoreKeepsUsableItemsAndFallsBackThroughThePlates() {
        val state = WasteSubmissions.restore("u1", "plana", submission, "d1", "o1")!!
        // 2.6 becomes 3 and 0.2 becomes 1, so values round upward, not to the nearest unit.
        assertEquals(mapOf("paper" to 3, "bio" to 1), state.quantities)
        // The blank associatedLicensePlate is skipped and licensePlate is upper-cased.
        assertEquals("1AB 2345", state.licensePlate)
        assertEquals("s1", state.submissionId)
        assertEquals("d1", state.detailId)
        assertEquals("o1", state.organizationId)
        assertTrue(state.canEdit)
        // With no plate at all the state gets NO_PLATE, and canEdit follows the submission.
        val noPlate = WasteSubmissions.restore("u1", "plana", WasteSubmission(id = "s2", canEdit = false))!!
        assertEquals(WasteVehicles.NO_PLATE, noPlate.licensePlate)
        assertFalse(noPlate.canEdit)
        // A blank id gives no state.
        assertNull(WasteSubmissions.restore("u1", "plana", submission.copy(id = " ")))
    }

    @Test
    fun matchesComparesNormalisedPlateAndQuantities() {
        val state = WasteFlowState("u1", "plana", mapOf("paper" to 3, "bio" to 1), licensePlate = "1AB  2345")
        // The double space normalises to the submission's plate, and 3 and 1 match the rounded
        // items.
        assertTrue(WasteSubmissions.matches(state, submission))
        // Missing bio is enough for a mismatch.
        assertFalse(WasteSubmissions.matches(state.copy(quantities = mapOf("paper" to 3)), submission))
        assertFalse(WasteSubmissions.matches(state.copy(licensePlate = null), submission))
        assertFalse(WasteSubmissions.matches(state, null))
    }

    @Test
    fun selectionStateKeepsTheCurrentEditOfTheSameSubmission() {
        // The current state carries the same submission id s1, so its own quantities win over the
        // server's.
        val current = WasteFlowState("u1", "plana", mapOf("paper" to 9), submissionId = "s1", detailId = "d1")
        val kept = WasteSubmissions.selectionState(current, submission)
        assertTrue(kept.keptCurrent)
        assertEquals(mapOf("paper" to 9), kept.state.quantities)

        // A different id loads the server's quantities but keeps the current detailId.
        val replaced = WasteSubmissions.selectionState(current.copy(submissionId = "old"), submission)
        assertFalse(replaced.keptCurrent)
        assertEquals(mapOf("paper" to 3, "bio" to 1), replaced.state.quantities)
        assertEquals("d1", replaced.state.detailId)

        // A submission that cannot be edited is not kept, and the state takes its canEdit = false.
        val locked = WasteSubmissions.selectionState(current, submission.copy(canEdit = false))
        assertFalse(locked.keptCurrent)
        assertFalse(locked.state.canEdit)
    }

    @Test
    fun selectionStateWithoutSubmissionKeepsTheStateAndItsEditFlag() {
        val current = WasteFlowState("u1", "plana", canEdit = false)
        val result = WasteSubmissions.selectionState(current, null)
        assertTrue(result.keptCurrent)
        assertFalse(result.state.canEdit)
        // An empty id counts as no submission, so the state is kept and canEdit stays true.
        assertTrue(WasteSubmissions.selectionState(current.copy(canEdit = true), WasteSubmission(id = "")).state.canEdit)
    }
}
