/*
 * Checks how the chosen organization is stored per signed-in owner. forOwner and sanitized are
 * pure filters over a stored Selection, while the other calls read and write the stored choice for
 * the user signed in through NiaPrefs. The before step wipes NiaPrefs and signs in u1, so each
 * test starts with no selection.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.EshopUser
import cz.jalmevel.cityguide.model.NiaRegBody
import cz.jalmevel.cityguide.model.NiaRegRes
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.cityguide.utils.WasteOrganizationPrefs.Selection
import cz.jalmevel.et_kutils.initAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WasteOrganizationPrefsTest {
    @Before
    fun signIn() {
        // The prefs need the application context before any read or write.
        initAppContext(RuntimeEnvironment.getApplication())
        NiaPrefs.deleteAll()
        NiaPrefs.niaRegRes = NiaRegRes(NiaRegBody(EshopUser(id = "u1")))
    }

    @Test
    fun forOwnerHidesAnotherOwnersOrAnEmptyRecord() {
        val stored = Selection("u1", "o1", true)
        assertEquals(stored, WasteOrganizationPrefs.forOwner(stored, "u1"))
        // Another owner gets an empty Selection of their own, not the stored record.
        assertEquals(Selection("u2"), WasteOrganizationPrefs.forOwner(stored, "u2"))
        // A null owner gets an empty Selection with a null owner.
        assertEquals(Selection(null), WasteOrganizationPrefs.forOwner(stored, null))
        // A blank organization id counts as no record, so the owner's empty Selection comes back.
        assertEquals(Selection("u1"), WasteOrganizationPrefs.forOwner(Selection("u1", " ", true), "u1"))
    }

    @Test
    fun sanitizedResetsAnOrganizationNoLongerOffered() {
        val stored = Selection("u1", "o1", true)
        assertEquals(stored, WasteOrganizationPrefs.sanitized(stored, "u1", listOf("o1", "o2")))
        // o1 is no longer offered, so the whole record resets to the owner's empty Selection.
        assertEquals(Selection("u1"), WasteOrganizationPrefs.sanitized(stored, "u1", listOf("o2")))
    }

    @Test
    fun selectionIsKeptPerOwnerAndSanitizeReportsAChangeOfTheActiveOne() {
        WasteOrganizationPrefs.selectOrganization("o1")
        assertEquals("o1", WasteOrganizationPrefs.activeOrganizationId())
        // Choosing a natural person clears the active organization but keeps o1 as the last one.
        WasteOrganizationPrefs.selectNaturalPerson()
        assertNull(WasteOrganizationPrefs.activeOrganizationId())
        assertEquals("o1", WasteOrganizationPrefs.lastOrganizationId())

        // A stale inactive id is dropped without counting as a change.
        assertFalse(WasteOrganizationPrefs.sanitize(listOf(WasteOrganization(id = "o2"))))
        // The stale o1 is gone from the last id as well.
        assertNull(WasteOrganizationPrefs.lastOrganizationId())

        WasteOrganizationPrefs.selectOrganization("o2")
        // o2 is still offered, so nothing changes and false is returned.
        assertFalse(WasteOrganizationPrefs.sanitize(listOf(WasteOrganization(id = "o2"))))
        // An empty offer drops the active o2 and reports true.
        assertTrue(WasteOrganizationPrefs.sanitize(emptyList()))
        assertNull(WasteOrganizationPrefs.activeOrganizationId())

        WasteOrganizationPrefs.selectOrganization("o2")
        // Once u2 is signed in, u1's o2 is hidden, since the choice is kept per owner.
        NiaPrefs.niaRegRes = NiaRegRes(NiaRegBody(EshopUser(id = "u2")))
        assertNull(WasteOrganizationPrefs.activeOrganizationId())
    }
}
