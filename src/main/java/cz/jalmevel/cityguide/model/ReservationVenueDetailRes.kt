/*
 * Venue detail answer; its detail sits under "body", null when missing.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReservationVenueDetailRes(
    val body: ReservationVenueDetailBody? = null
)
