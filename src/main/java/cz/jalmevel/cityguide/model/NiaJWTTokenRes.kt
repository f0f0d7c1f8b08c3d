package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Session token sent as "Authorization: Bearer <token>". */
@JsonClass(generateAdapter = true)
data class NiaJWTTokenRes(
    val token: String? = null
)
