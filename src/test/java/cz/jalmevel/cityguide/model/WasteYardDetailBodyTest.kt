/*
 * accessAllowed combines canAccess with the allowed flag of the limits: either false gives false,
 * a true with no false gives true, and null results only when neither is set.
 */
package cz.jalmevel.cityguide.model

import org.junit.Assert.assertEquals
import org.junit.Test

class WasteYardDetailBodyTest {
    /**
     * A null allowed builds a body without any limits, not limits holding null.
     */
    private fun access(canAccess: Boolean?, allowed: Boolean?) =
        WasteYardDetailBody(canAccess = canAccess, limits = allowed?.let { WasteYardLimits(it) }).accessAllowed

    @Test
    fun anExplicitDenialWinsAndNoFlagsMeanUnknown() {
        assertEquals(false, access(true, false))
        assertEquals(false, access(false, true))
        assertEquals(null, access(null, null))
        assertEquals(true, access(true, null))
        assertEquals(true, access(null, true))
    }
}
