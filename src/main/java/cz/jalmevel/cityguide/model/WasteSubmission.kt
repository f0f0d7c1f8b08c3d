package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The user's prepared submission at a yard. Every field defaults to null; a null canEdit counts as
 * editable.
 */
@JsonClass(generateAdapter = true)
data class WasteSubmission(
    val id: String? = null,
    val items: List<WasteSubmissionItem>? = null,
    @Json(name = "associated_license_plate") val associatedLicensePlate: String? = null,
    @Json(name = "license_plate") val licensePlate: String? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null
)
