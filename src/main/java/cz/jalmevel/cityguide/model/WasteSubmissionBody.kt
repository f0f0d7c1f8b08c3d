package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body of the submit answer: the stored submission under "waste_submission". */
@JsonClass(generateAdapter = true)
data class WasteSubmissionBody(
    @Json(name = "waste_submission") val submission: WasteSubmission? = null
)
