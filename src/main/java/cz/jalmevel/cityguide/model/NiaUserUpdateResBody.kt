/*
 * Response body carrying the updated user, typed as an EshopUser.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class NiaUserUpdateResBody(
    @Json(name = "nia_user") val niaUser: EshopUser?
)
