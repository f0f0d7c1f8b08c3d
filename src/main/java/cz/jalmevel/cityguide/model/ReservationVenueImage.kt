package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A venue photo; the thumbnail names the gallery image with the same sort index.
 */
@JsonClass(generateAdapter = true)
data class ReservationVenueImage(
    @Json(name = "url") val url: String? = null,
    @Json(name = "sort_index") val sortIndex: Int? = null
)
