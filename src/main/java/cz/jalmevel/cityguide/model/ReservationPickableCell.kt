/*
 * Moshi-mapped model of one cell in a reservation time grid, holding its venue, date, start and
 * end times, duration, pick and selection flags, price and amount as read from JSON.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Only unavailableReason has a default value, so a response without the unavailable_reason key
 * yields UNKNOWN.
 */
@JsonClass(generateAdapter = true)
data class ReservationPickableCell(
    @Json(name = "guid") var guid: String?,
    @Json(name = "venue_id") var venueId: String?,
    @Json(name = "date") var date: String?,
    @Json(name = "start_at") var startAt: Date?,
    @Json(name = "end_at") var endAt: Date?,
    @Json(name = "duration_minutes") var durationMinutes: Int?,
    @Json(name = "is_pickable") var isPickable: Boolean?,
    @Json(name = "is_selected") var isSelected: Boolean?,
    @Json(name = "unavailable_reason") var unavailableReason: ReservationUnavailableReason = ReservationUnavailableReason.UNKNOWN,
    @Json(name = "price") var price: String?,
    @Json(name = "amount") var amount: String?
)
