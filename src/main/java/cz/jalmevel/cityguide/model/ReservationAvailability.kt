package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Opening of a venue on a weekday (0 = Monday) or on one date, with times as "HH:mm[:ss]". A row
 * without either time means closed.
 */
@JsonClass(generateAdapter = true)
data class ReservationAvailability(
    @Json(name = "day_of_week") val dayOfWeek: Int? = null,
    @Json(name = "specific_date") val specificDate: Date? = null,
    @Json(name = "time_from") val timeFrom: String? = null,
    @Json(name = "time_to") val timeTo: String? = null
)
