/*
 * Checks the guards for going on in the waste flow and for choosing an authenticated request, and
 * how the waste card is picked from the user's cards.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WasteAccessTest {
    @Test
    fun continuingNeedsATokenNoLoadAndNoDenial() {
        // canContinue needs a non-blank token, an access flag that is null or true, and no load in
        // progress; a null access flag does not block.
        assertTrue(WasteAccess.canContinue("t", null, false))
        assertFalse(WasteAccess.canContinue("t", false, false))
        assertFalse(WasteAccess.canContinue("t", true, true))
        // A blank token blocks even when access is granted.
        assertFalse(WasteAccess.canContinue(" ", true, false))
        // A true second flag chooses the authenticated request even without a token, while an
        // empty token with a false flag does not.
        assertTrue(WasteAccess.useAuthenticatedRequest(null, true))
        assertFalse(WasteAccess.useAuthenticatedRequest("", false))
    }

    @Test
    fun theWasteCardIsTheFirstUsableCardOfItsType() {
        val card = Card(type = "waste", number = "2", qrCodeScheme = "s")
        // The waste card with a blank number is skipped, so the later usable one is returned, and
        // the library card is ignored by type.
        assertEquals(
            card,
            WasteCards.dumpCard(
                listOf(
                    Card(type = "library", number = "1", qrCodeScheme = "s"),
                    Card(type = "waste", number = " ", qrCodeScheme = "s"),
                    card
                )
            )
        )
        // A null card list gives no card.
        assertNull(WasteCards.dumpCard(null))
    }
}
