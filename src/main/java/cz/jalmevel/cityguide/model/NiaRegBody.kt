package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The registered user and the session token for the authenticated requests. */
@JsonClass(generateAdapter = true)
data class NiaRegBody(
    @Json(name = "nia_user") val niaUser: EshopUser? = null,
    val jwt: NiaJWTTokenRes? = null
)
