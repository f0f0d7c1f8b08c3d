/*
 * Request body; licensePlate is written under the associated_license_plate key.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class WasteSubmissionPayload(
    @Json(name = "associated_license_plate") val licensePlate: String?,
    val items: List<WasteSubmissionValue>
)
