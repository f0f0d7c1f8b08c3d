/*
 * Builds the text encoded in a card's QR code and the wait until it must be rebuilt. payload
 * checks the inputs and fills the scheme's placeholders with the encoded card number and the
 * current one-time code from totp. It then adds the optional query. totp decodes the secret with
 * base32, and refreshDelay gives the time until that code changes.
 */
package cz.jalmevel.cityguide.fragment.cards

import java.net.URLEncoder
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Payload and refresh timing of a card's QR code, as [QrCodeBottomSheetFragment] shows it: the
 * card's scheme with its number and current TOTP code (RFC 6238: HMAC-SHA1, 30 s, 6 digits).
 */
class QrCodeDialogFragment private constructor() {
    companion object {
        private const val PERIOD_MS = 30_000L
        private const val DIGITS = 6
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /**
         * The [scheme] with `{number}` and `{totp}` filled in at [now] (epoch ms); [code], [id] and
         * [organizationId] are appended as the query parameters `code`, `id` and `organization`
         * when given. Throws without a secret or number, so the sheet fails closed.
         */
        fun payload(
            scheme: String,
            cardNumber: String?,
            totpSecret: String?,
            now: Long,
            code: String?,
            id: String?,
            organizationId: String?
        ): String {
            require(!totpSecret.isNullOrBlank()) { "no TOTP secret" }
            require(!cardNumber.isNullOrBlank()) { "no card number" }
            // Every occurrence of each placeholder is replaced; the number is URL-encoded and the
            // code is six digits.
            val base = scheme
                .replace("{number}", encode(cardNumber))
                .replace("{totp}", totp(totpSecret, now))
            // Null or blank values are left out, and the rest keep this order.
            val query = listOf("code" to code, "id" to id, "organization" to organizationId)
                .filter { !it.second.isNullOrBlank() }
                .joinToString("&") { "${it.first}=${encode(it.second!!)}" }
            // For example, a scheme that already holds "?n=1" gets "&code=..." appended; without a
            // "?", the query starts one.
            return when {
                query.isEmpty() -> base
                '?' in base -> "$base&$query"
                else -> "$base?$query"
            }
        }

        /** Milliseconds from [now] to the start of the next TOTP period. */
        fun refreshDelay(now: Long): Long = PERIOD_MS - Math.floorMod(now, PERIOD_MS)

        /** The RFC 6238 code of the base32 [secret] at [now] (epoch ms). */
        internal fun totp(secret: String, now: Long): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(base32(secret), "HmacSHA1"))
            // The counter is the number of whole 30 s periods since the epoch, written as eight
            // big-endian bytes.
            val hash = mac.doFinal(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(Math.floorDiv(now, PERIOD_MS)).array())
            // Dynamic truncation: the low four bits of the last byte give an offset of 0 to 15.
            // Four bytes from there, with the sign bit cleared, give the number.
            val offset = hash.last().toInt() and 0x0f
            val binary = ByteBuffer.wrap(hash, offset, Int.SIZE_BYTES).int and 0x7fffffff
            // For example, 1234567 % 1000000 = 234567, and a smaller result such as 4213 is padded
            // to "004213".
            return (binary % 1_000_000).toString().padStart(DIGITS, '0')
        }

        /** RFC 4648 base32, case and padding ignored; another character throws. */
        private fun base32(text: String): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            // Trailing padding and whitespace are dropped, and letters are uppercased, before
            // decoding.
            text.uppercase().trimEnd('=').filterNot(Char::isWhitespace).forEach { c ->
                val value = BASE32.indexOf(c)
                require(value >= 0) { "not base32" }
                // Each character adds five bits, and each time eight are held, one byte is
                // written. Bits left over at the end are dropped, and bits shifted out of the top
                // of the Int are never read.
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((buffer shr bits) and 0xff)
                }
            }
            return out.toByteArray()
        }

        /**
         * Form encoding, so a space becomes "+".
         */
        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}
