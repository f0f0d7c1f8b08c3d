/*
 * Moshi-mapped venue contact for reservations, holding id, title, name, email, phone and a sort
 * index from JSON.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * The created and lastModified timestamps default to null, so JSON without those keys still
 * parses.
 */
@JsonClass(generateAdapter = true)
data class ReservationVenueContact(
    @Json(name = "id") var id: String?,
    @Json(name = "title") var title: String?,
    @Json(name = "name") var name: String?,
    @Json(name = "email") var email: String?,
    @Json(name = "phone") var phone: String?,
    @Json(name = "sort_index") var sortIndex: Int?,
    @Json(name = "created") var created: Date? = null,
    @Json(name = "last_modified") var lastModified: Date? = null
)
