/*
 * Checks whom a stored WasteFlowState belongs to and which id its detail request uses. Called with
 * two arguments, belongsTo matches on user and yard alone; an explicit null organization, though,
 * does not match a state that has one.
 */
package cz.jalmevel.cityguide.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WasteFlowStateTest {
    private val state = WasteFlowState("u1", "plana", organizationId = "o1")

    @Test
    fun belongsToNeedsTheSameOwnerYardAndOrganization() {
        assertTrue(state.belongsTo("u1", "plana"))
        // A signed-out user, null, owns no state.
        assertFalse(state.belongsTo(null, "plana"))
        assertFalse(state.belongsTo("u2", "plana"))
        assertFalse(state.belongsTo("u1", "kostelec"))
        assertTrue(state.belongsTo("u1", "plana", "o1"))
        assertFalse(state.belongsTo("u1", "plana", null))
        assertTrue(state.copy(organizationId = null).belongsTo("u1", "plana", null))
    }

    @Test
    fun detailRequestIdFallsBackToTheYard() {
        // A blank detailId counts as absent, so the yard id is requested instead.
        assertEquals("plana", state.copy(detailId = " ").detailRequestId())
        assertEquals("d1", state.copy(detailId = "d1").detailRequestId())
    }
}
