package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Answer of the NIA sign-in: an assertion to hand to the backend's registration. */
@JsonClass(generateAdapter = true)
data class NiaLoginRes(
    val assertion: String? = null
)
