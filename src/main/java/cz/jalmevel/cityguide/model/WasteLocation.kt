/*
 * Moshi-decoded location with an optional place string that defaults to null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteLocation(
    val place: String? = null,
)
