package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One price of a venue. The tier is kept as the API string; ReservationPriceTier.fromApiValue
 * reads it. maxDayPrice caps the price of one day, when positive.
 */
@JsonClass(generateAdapter = true)
data class ReservationPrice(
    @Json(name = "id") val id: String? = null,
    @Json(name = "tier") val tier: String? = null,
    @Json(name = "price") val price: Double? = null,
    @Json(name = "currency") val currency: String? = null,
    @Json(name = "max_day_price") val maxDayPrice: Double? = null
)
