package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The signed-in user as the backend knows them. */
@JsonClass(generateAdapter = true)
data class EshopUser(
    val id: String? = null,
    val email: String? = null,
    @Json(name = "phone_number") val phoneNumber: String? = null
)
