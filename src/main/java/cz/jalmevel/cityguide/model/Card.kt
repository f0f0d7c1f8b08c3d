package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A user's card. The QR code payload is built from qrCodeScheme, the number and a TOTP code of
 * totpSecret (base32). type "waste" marks the waste yard card.
 */
@JsonClass(generateAdapter = true)
data class Card(
    val id: String? = null,
    val type: String? = null,
    val name: String? = null,
    val number: String? = null,
    @Json(name = "qr_code_scheme") val qrCodeScheme: String? = null,
    @Json(name = "totp_secret") val totpSecret: String? = null
)
