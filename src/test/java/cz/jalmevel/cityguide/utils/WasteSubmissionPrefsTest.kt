/*
 * Checks that a confirmed submission is stored with the flow state it came from and read back only
 * for the same owner, yard and organization while that owner is still signed in. Each test starts
 * with NiaPrefs emptied and u1 signed in.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.EshopUser
import cz.jalmevel.cityguide.model.NiaRegBody
import cz.jalmevel.cityguide.model.NiaRegRes
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.et_kutils.initAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WasteSubmissionPrefsTest {
    private val state = WasteFlowState("u1", "plana", mapOf("paper" to 2), "s1", "1AB 2345", organizationId = "o1")
    private val submission = WasteSubmission(id = "s1")

    @Before
    fun signIn() {
        initAppContext(RuntimeEnvironment.getApplication())
        NiaPrefs.deleteAll()
        NiaPrefs.niaRegRes = NiaRegRes(NiaRegBody(EshopUser(id = "u1")))
    }

    @Test
    fun theConfirmedSubmissionIsReadOnlyForItsOwnerYardAndOrganization() {
        WasteSubmissionPrefs.save(state, submission)
        // The read returns the state and the submission together as Confirmed.
        assertEquals(WasteSubmissionPrefs.Confirmed(state, submission), WasteSubmissionPrefs.read("u1", "plana", "o1"))
        // A null organization does not match the stored o1.
        assertNull(WasteSubmissionPrefs.read("u1", "plana", null))
        assertNull(WasteSubmissionPrefs.read("u1", "kostelec", "o1"))
        assertNull(WasteSubmissionPrefs.read("u2", "plana", "o1"))
        // Even with matching arguments nothing is read once u2 is the signed-in user.
        NiaPrefs.niaRegRes = NiaRegRes(NiaRegBody(EshopUser(id = "u2")))
        assertNull(WasteSubmissionPrefs.read("u1", "plana", "o1"))
    }

    @Test
    fun nothingIsSavedForAnotherOwnerOrWithoutAnId() {
        // Refused because the state's owner is not the signed-in u1.
        WasteSubmissionPrefs.save(state.copy(ownerId = "u2"), submission)
        // Refused because the id is blank, so neither call leaves anything for u1 to read.
        WasteSubmissionPrefs.save(state, WasteSubmission(id = " "))
        assertNull(WasteSubmissionPrefs.read("u1", "plana", "o1"))
    }
}
