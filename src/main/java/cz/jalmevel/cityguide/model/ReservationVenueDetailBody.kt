package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The venue with all its prices, the tier the backend chose for this user and the venue's
 * availability rows. Every field defaults to null, so a response missing any key still parses.
 */
@JsonClass(generateAdapter = true)
data class ReservationVenueDetailBody(
    @Json(name = "reservation_venue") val reservationVenue: ReservationVenueDetail? = null,
    @Json(name = "reservation_prices") val reservationPrices: List<ReservationPrice>? = null,
    @Json(name = "displayed_price_tier") val displayedPriceTier: ReservationPriceTier? = null,
    @Json(name = "reservation_availabilities") val reservationAvailabilities: List<ReservationAvailability>? = null
)
