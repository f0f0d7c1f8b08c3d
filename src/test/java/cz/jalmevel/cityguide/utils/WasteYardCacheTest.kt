/*
 * Checks the per-owner cache of yard details: the owner key joins the user and the organization,
 * an entry is shown in full only to its owner, and a saved entry is read back per yard and owner.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.model.WasteYardCard
import cz.jalmevel.cityguide.model.WasteYardDetailBody
import cz.jalmevel.et_kutils.initAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WasteYardCacheTest {
    private val body = WasteYardDetailBody(
        collectionYard = WasteYard(id = "plana", name = "Plana"),
        canAccess = true,
        wasteSubmission = WasteSubmission(id = "s1"),
        card = WasteYardCard("Karta brzy vyprší")
    )

    @Before
    fun context() = initAppContext(RuntimeEnvironment.getApplication())

    @Test
    fun ownerJoinsTheOrganization() {
        // A blank organization leaves the key as the bare user id, and without a user there is no
        // key.
        assertEquals("u1|organization:42", WasteYardCache.owner("u1", "42"))
        assertEquals("u1", WasteYardCache.owner("u1", " "))
        assertNull(WasteYardCache.owner(null, "42"))
    }

    @Test
    fun anotherOwnerGetsACopyWithoutTheOwnersData() {
        val entry = WasteYardCache.Entry("u1", body)
        assertEquals(body, WasteYardCache.visibleTo(entry, "u1"))
        // Any other viewer gets an empty body in place of the yard, submission and card.
        assertEquals(WasteYardDetailBody(), WasteYardCache.visibleTo(entry, "u2"))
        // An entry with a null owner is emptied even for a null viewer.
        assertEquals(WasteYardDetailBody(), WasteYardCache.visibleTo(WasteYardCache.Entry(null, body), null))
    }

    @Test
    fun savedDetailIsReadBackPerYardAndOwner() {
        WasteYardCache.save("plana", "u1", body)
        // The second save does not replace the first, so the first body is read back.
        WasteYardCache.save("plana", "u1", WasteYardDetailBody(canAccess = false))
        assertEquals(body, WasteYardCache.read("plana", "u1"))
        // u2's read yields no yard, whether it gets an emptied copy or nothing.
        assertNull(WasteYardCache.read("plana", "u2")?.collectionYard)
        // A yard never saved reads as null.
        assertNull(WasteYardCache.read("nikde", "u1"))
    }
}
