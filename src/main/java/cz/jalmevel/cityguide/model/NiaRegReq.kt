package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Registration request: the assertion the NIA sign-in returned. */
@JsonClass(generateAdapter = true)
data class NiaRegReq(
    val assertion: String
)
