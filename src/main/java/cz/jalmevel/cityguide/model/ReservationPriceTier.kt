/*
 * Maps the API's price tier strings onto three known tiers, each with a label string resource.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

/**
 * Price tier of a venue. A tier this app does not know reads as null (the adapter is registered
 * in CityguideClient).
 */
enum class ReservationPriceTier(val apiValue: String, private val textRes: Int) {
    @Json(name = "public") PUBLIC("public", R.string.reservation_tier_public),
    @Json(name = "resident") RESIDENT("resident", R.string.reservation_tier_resident),
    @Json(name = "organization") ORGANIZATION("organization", R.string.reservation_tier_organization);

    /** Label of the tier, in Czech. */
    val text: String
        get() = appContext.getString(textRes)

    /**
     * Trims and lowercases before comparing, so " Resident " gives RESIDENT; null never matches,
     * since every apiValue is non-null.
     */
    companion object {
        /** The tier of an API value, ignoring case and spaces; null for a missing or unknown one. */
        fun fromApiValue(value: String?): ReservationPriceTier? =
            entries.firstOrNull { it.apiValue == value?.trim()?.lowercase() }
    }
}
