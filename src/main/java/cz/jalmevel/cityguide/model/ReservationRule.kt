package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * How a venue is booked: slot length in minutes and whether one booking may span several days.
 */
@JsonClass(generateAdapter = true)
data class ReservationRule(
    @Json(name = "step_minutes") val stepMinutes: Int? = null,
    @Json(name = "allow_multi_day") val allowMultiDay: Boolean? = null
)
