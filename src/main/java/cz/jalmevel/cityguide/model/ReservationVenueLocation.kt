package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The place name and coordinates of a venue; each may be missing.
 */
@JsonClass(generateAdapter = true)
data class ReservationVenueLocation(
    @Json(name = "place") val place: String? = null,
    @Json(name = "latitude") val latitude: Double? = null,
    @Json(name = "longitude") val longitude: Double? = null
)
