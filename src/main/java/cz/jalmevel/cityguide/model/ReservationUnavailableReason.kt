/*
 * The JSON strings of a slot's unavailability reason, as enum constants.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Why a slot cannot be picked. A value this app does not know reads as UNKNOWN (the adapter is
 * registered in CityguideClient).
 */
enum class ReservationUnavailableReason {
    @Json(name = "booked") BOOKED,
    @Json(name = "past") PAST,
    @Json(name = "unknown") UNKNOWN
}
