/*
 * Holds history entries read from the waste_submissions_list key, or null when that key is
 * missing.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WasteSubmissionsListBody(
    @Json(name = "waste_submissions_list") val submissions: List<WasteSubmissionHistoryItem>? = null
)
