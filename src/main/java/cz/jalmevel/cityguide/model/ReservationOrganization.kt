package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An organization the signed-in user may book for.
 */
@JsonClass(generateAdapter = true)
data class ReservationOrganization(
    @Json(name = "id") val id: String? = null,
    @Json(name = "name") val name: String? = null
)
