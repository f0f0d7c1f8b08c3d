/*
 * One submitted amount, keyed by waste type id; neither field is nullable.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class WasteSubmissionValue(
    @Json(name = "waste_type_id") val wasteTypeId: String,
    val value: Double
)
