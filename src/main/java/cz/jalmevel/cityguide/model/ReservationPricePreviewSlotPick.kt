/*
 * Moshi-mapped slot pick for a reservation price preview, made of an optional guid plus a date and
 * start and end times.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ReservationPricePreviewSlotPick(
    @Json(name = "guid") var guid: String? = null,
    @Json(name = "date") var date: String?,
    @Json(name = "start_at") var startAt: Date?,
    @Json(name = "end_at") var endAt: Date?
)
