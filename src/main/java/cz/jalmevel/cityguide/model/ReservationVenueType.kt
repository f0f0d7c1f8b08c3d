/*
 * The API's venue kind strings, sports or cultural, as enum constants.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Kind of venue. A value this app does not know reads as UNKNOWN (the adapter is registered in
 * CityguideClient).
 */
enum class ReservationVenueType {
    @Json(name = "sports") SPORTS,
    @Json(name = "cultural") CULTURAL,
    @Json(name = "unknown") UNKNOWN
}
