/*
 * Moshi-mapped limits whose allowed flag feeds WasteYardDetailBody.accessAllowed.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteYardLimits(
    val allowed: Boolean? = null
)
