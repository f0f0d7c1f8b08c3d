/*
 * Unit-checks the static helpers behind the QR sheet: the one-time code, the payload built from a
 * URL template, and the delay until the next refresh. At 59 s the code is the last six digits of
 * the eight-digit vector value, and the delays show that refreshes land on 30-second boundaries.
 */
package cz.jalmevel.cityguide.fragment.cards

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QrCodeDialogFragmentTest {
    @Test
    fun totpMatchesRfc6238AndTheDelayRunsToTheNextPeriod() {
        // RFC 6238 test vector: ASCII "12345678901234567890", T = 59 s -> 94287082 (8 digits).
        assertEquals("287082", QrCodeDialogFragment.totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59_000))
        // The lower-case secret gives the same code, so the secret is read without regard to case;
        // the number is URL-encoded and code and organization are appended as query parameters in
        // that order.
        assertEquals(
            "x://c?n=A%2F1&t=287082&code=7&organization=o-1",
            QrCodeDialogFragment.payload(
                "x://c?n={number}&t={totp}", "A/1", "gezdgnbvgy3tqojqgezdgnbvgy3tqojq", 59_000, "7", null, "o-1"
            )
        )
        // Without a secret there is no code: the sheet fails closed.
        assertThrows(IllegalArgumentException::class.java) {
            QrCodeDialogFragment.payload("x://{number}/{totp}", "A1", null, 59_000, null, null, null)
        }
        // 59 s is one second before the 60 s boundary, so the delay is 1 000 ms; exactly on a
        // boundary it is a full 30 000 ms period.
        assertEquals(1_000, QrCodeDialogFragment.refreshDelay(59_000))
        assertEquals(30_000, QrCodeDialogFragment.refreshDelay(60_000))
    }
}
