package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Editable fields on the user. */
@JsonClass(generateAdapter = true)
data class NiaUserUpdateBody(
    @Json(name = "email")
    val email: String? = null,
    @Json(name = "phone_number")
    val phoneNumber: String? = null
)
