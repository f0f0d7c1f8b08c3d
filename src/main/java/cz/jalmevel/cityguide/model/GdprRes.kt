package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/** Response wrapper holding the GDPR body. */
@JsonClass(generateAdapter = true)
data class GdprRes(
    val body: GdprBody? = null
)
