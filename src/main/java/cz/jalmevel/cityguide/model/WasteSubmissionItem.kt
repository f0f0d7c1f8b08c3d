/*
 * Pairs a waste type with its numeric value; either is null when its key is missing.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteSubmissionItem(
    @Json(name = "waste_type") val wasteType: WasteType? = null,
    val value: Double? = null
)
