package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Request body for updating the NIA user. */
@JsonClass(generateAdapter = true)
data class NiaUserUpdateReq(
    @Json(name = "nia_user")
    val niaUser: NiaUserUpdateBody
)
