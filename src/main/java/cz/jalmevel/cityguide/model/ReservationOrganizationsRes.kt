/*
 * Parses the organizations answer into body.organizations; both levels are nullable, so callers
 * check each.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The signed-in user's organizations. Body stays null when the response has no body key.
 */
@JsonClass(generateAdapter = true)
data class ReservationOrganizationsRes(
    val body: Body? = null
) {
    @JsonClass(generateAdapter = true)
    data class Body(
        @Json(name = "organizations") val organizationsList: List<ReservationOrganization>? = null
    )
}
