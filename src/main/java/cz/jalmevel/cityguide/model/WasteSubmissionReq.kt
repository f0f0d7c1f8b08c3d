/*
 * Puts the payload under the waste_submission key, the request's only field.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class WasteSubmissionReq(
    @Json(name = "waste_submission") val submission: WasteSubmissionPayload
)
