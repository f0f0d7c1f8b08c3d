/*
 * Holds one reservation venue decoded by Moshi from JSON. Its snake_case keys map onto these
 * properties, with nested objects for venue type, contacts, images, location and reservation rule.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Every property is a nullable var, so an absent or null key decodes to null. The created and
 * last_modified dates decode only if a Date adapter is registered on the Moshi instance.
 */
@JsonClass(generateAdapter = true)
data class ReservationVenueDetail(
    @Json(name = "id") var id: String?,
    @Json(name = "name") var name: String?,
    @Json(name = "description") var description: String?,
    @Json(name = "text_blocks") var textBlocks: String?,
    @Json(name = "venue_type") var venueType: ReservationVenueType?,
    @Json(name = "status") var status: String?,
    @Json(name = "contacts") var contacts: List<ReservationVenueContact>?,
    @Json(name = "enabled") var enabled: Boolean?,
    @Json(name = "thumbnail") var thumbnail: ReservationVenueImage?,
    @Json(name = "location") var location: ReservationVenueLocation?,
    @Json(name = "images") var images: List<ReservationVenueImage>?,
    @Json(name = "reservation_rule") var reservationRule: ReservationRule?,
    @Json(name = "created") var created: Date?,
    @Json(name = "last_modified") var lastModified: Date?,
)
